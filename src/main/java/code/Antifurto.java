/*
 * Starts the alarm program and connects it to the MQTT broker. main reads the broker address and
 * topic root from the settings file, and the zone from the zone file, then wires one Antifurto,
 * Automa, Publisher and Esecutore together. The topic root and the sensor list are static, so
 * Esecutore and other classes read them through the static getters. mqttTree must be set before
 * startClient builds topic names, and publisher.start comes last so that setClient has already
 * given the Publisher thread a connection.
 */
package code;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import static code.Helper.leggiFile;

public class Antifurto {
    private static String mqttTree;
    /**
     * The list is static and each constructor call appends to it, so a second instance would add
     * its sensors again.
     */
    private static List<String> sensori = new ArrayList<>();

    private String broker;
    private String nomeInterruttoreAntifurto;
    private String nomeOutputSuono;
    private String nomeOutputAntifurto;
    private Automa automa;
    private MqttClient client;

    /**
     * getString and getJSONArray throw if a key is missing, and the cast throws if a sensor entry
     * is not a string.
     */
    public Antifurto(String broker, JSONObject zona, Automa automa) {
        this.broker = broker;
        this.automa = automa;
        nomeInterruttoreAntifurto = zona.getString("interruttore");
        nomeOutputSuono = zona.getString("outputSuono");
        nomeOutputAntifurto = zona.getString("nomeOutputAntifurto");
        for (Object sensore : zona.getJSONArray("sensoriMovimento"))
            sensori.add((String) sensore);
    }

    public static void main(String[] args) throws IOException, MqttException {
        // Paths are relative to the working directory, so the program must run from a folder next
        // to res.
        JSONObject impostazioni = new JSONObject(leggiFile("../res/CONF/impostazioni.json"));
        mqttTree = impostazioni.getString("mqttTree");
        Antifurto antifurto = new Antifurto(impostazioni.getString("broker"), new JSONObject(leggiFile("../res/CONF/zona.json")), new Automa());
        Publisher publisher = new Publisher();
        Esecutore esec = new Esecutore(antifurto, publisher);
        antifurto.startClient(esec, publisher);
        publisher.start();
    }

    //si connette al broker e si iscrive a tutti i topic gestiti da SubscribeCallback
    public void startClient(Esecutore esec, Publisher publisher) throws MqttException {
        // MemoryPersistence keeps in-flight QoS state only in memory, and the generated id differs
        // on every run.
        MqttClient nuovoClient = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
        // The callback is registered before connect so that no message arriving after the
        // subscriptions is lost.
        nuovoClient.setCallback(new SubscribeCallback(this, publisher, esec, automa));
        nuovoClient.connect();
        // The field is set only after connect succeeds, and addTopicToSubscribe reads it, so the
        // subscriptions must follow this line.
        client = nuovoClient;
        publisher.setClient(client);
        addTopicToSubscribe("to/all");
        addTopicToSubscribe("conf/" + mqttTree + "/antifurto");
        addTopicToSubscribe("conf/" + mqttTree + "/antifurto/sensore");
        addTopicToSubscribe("to/" + mqttTree + "/antifurto/luceAntifurto");
        addTopicToSubscribe("to/" + mqttTree + "/antifurto/soglia");
        addTopicToSubscribe("rpc/" + mqttTree + "/antifurto");
        addTopicToSubscribe("from/" + mqttTree + "/gpio/" + nomeInterruttoreAntifurto);
        addTopicToSubscribe("from/" + mqttTree + "/gpio/" + nomeOutputSuono);
        addTopicToSubscribe("from/" + mqttTree + "/gpio/" + nomeOutputAntifurto);
        // Only the sensors listed at this moment are subscribed. A sensor added later with
        // addSensore needs its own addTopicToSubscribe call.
        for (String sensore : sensori)
            addTopicToSubscribe("from/" + mqttTree + "/gpio/" + sensore);
    }

    /**
     * client is null until startClient has run.
     */
    public void addTopicToSubscribe(String topic) throws MqttException {
        client.subscribe(topic);
    }

    public void unsubscribeTopic(String topic) throws MqttException {
        client.unsubscribe(topic);
    }

    public static String getMqttTree() {
        return mqttTree;
    }

    /**
     * Returns the live shared list, not a copy.
     */
    public static List<String> getSensori() {
        return sensori;
    }

    public static void addSensore(String nomeSensore) {
        sensori.add(nomeSensore);
    }

    public String getNomeInterruttoreAntifurto() {
        return nomeInterruttoreAntifurto;
    }

    public void setNomeInterruttoreAntifurto(String nomeInterruttoreAntifurto) {
        this.nomeInterruttoreAntifurto = nomeInterruttoreAntifurto;
    }

    public String getNomeOutputSuono() {
        return nomeOutputSuono;
    }

    public void setNomeOutputSuono(String nomeOutputSuono) {
        this.nomeOutputSuono = nomeOutputSuono;
    }

    public String getNomeOutputAntifurto() {
        return nomeOutputAntifurto;
    }

    public void setNomeOutputAntifurto(String nomeOutputAntifurto) {
        this.nomeOutputAntifurto = nomeOutputAntifurto;
    }
}
