/*
 * Runs the program end to end as a separate JVM, the way main does, against a fresh copy of res
 * for each test, and acts as the devices over MQTT. It needs a broker at localhost:1883. The test
 * client subscribes to every topic and keeps one queue per topic. Each test publishes device
 * messages, waits on the reply topic, and checks the files the program wrote in the copy.
 */
package code;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

//avvia il programma come fa il main, su una copia di res/, e gli parla via MQTT come i dispositivi
public class AntifurtoTest {
    private Path cartella;
    private Process programma;
    private MqttClient mqtt;
    private final Map<String, BlockingQueue<String>> ricevuti = new ConcurrentHashMap<>();

    @Before
    public void avvia() throws Exception {
        // Each test gets a new temporary folder under target, so one test's state writes cannot
        // reach the next test.
        cartella = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "prova");
        try (Stream<Path> files = Files.walk(Paths.get("res"))) {
            // Files.walk returns a folder before its contents, so copying a folder creates it
            // empty before its files are copied into it, and the relative "res/..." path is kept
            // under the temporary folder.
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, cartella.resolve(p.toString()));
        }
        // The program runs in run, so its "../res" paths resolve to the copy.
        Files.createDirectory(cartella.resolve("run"));
        mqtt = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        mqtt.connect();
        // The "#" wildcard also delivers the test's own publications and all the program's
        // outputs, each queued by topic.
        mqtt.subscribe("#", (topic, messaggio) -> coda(topic).add(messaggio.toString()));
        avviaProgramma();
    }

    @After
    public void ferma() throws Exception {
        // Waiting for the process to end keeps it from overlapping the next test's program.
        programma.destroy();
        programma.waitFor();
        mqtt.disconnect();
    }

    private void avviaProgramma() throws Exception {
        // Uses the same java executable and class path as the test JVM, so the compiled program
        // classes are found.
        programma = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "code.Antifurto")
                .directory(cartella.resolve("run").toFile()).inheritIO().start();
        // Asks for the description up to 40 times, 250 ms each, about 10 seconds, to learn when
        // the program is subscribed. The clear then drops these startup replies.
        for (int i = 0; i < 40 && chiedi("to/all", "{request:description}", "from/casa/antifurto/description", 250) == null; i++);
        ricevuti.clear();
    }

    private BlockingQueue<String> coda(String topic) {
        // computeIfAbsent lets the listener and a waiting poll share one queue, whichever comes
        // first.
        return ricevuti.computeIfAbsent(topic, t -> new LinkedBlockingQueue<>());
    }

    //pubblica il messaggio e attende la risposta sul topic indicato
    private String chiedi(String topic, String messaggio, String topicRisposta, long attesa) throws Exception {
        // QoS 1 and not retained, so a restarted program does not receive old messages.
        mqtt.publish(topic, messaggio.getBytes(), 1, false);
        // Returns null on timeout, and returns a message already waiting on that topic before any
        // newer one.
        return coda(topicRisposta).poll(attesa, TimeUnit.MILLISECONDS);
    }

    private String chiedi(String topic, String messaggio, String topicRisposta) throws Exception {
        return chiedi(topic, messaggio, topicRisposta, 5000);
    }

    private String attendi(String topic) throws Exception {
        return coda(topic).poll(5, TimeUnit.SECONDS);
    }

    private JSONObject descrivi() throws Exception {
        return new JSONObject(chiedi("to/all", "{request:description}", "from/casa/antifurto/description"));
    }

    private JSONObject leggi(String file) throws Exception {
        return new JSONObject(Files.readString(cartella.resolve("res/" + file)));
    }

    private void arma() throws Exception {
        // Arming simulates a press of the IN0 switch, expects the on command for OUT0, then
        // reports OUT0 as on and expects the alarm-on event.
        assertEquals("{cmd:1}", chiedi("from/casa/gpio/IN0", "{event:1}", "to/casa/gpio/OUT0"));
        assertEquals("{\"event\":true}", chiedi("from/casa/gpio/OUT0", "{\"event\":1}", "from/casa/antifurto/antifurto"));
    }

    @Test
    public void descrizione() throws Exception {
        JSONObject d = descrivi();
        // The description must have exactly nine keys.
        assertEquals(9, d.length());
        assertEquals("IN0", d.getString("interruttore"));
        assertEquals(List.of("IN1", "IN2"), d.getJSONArray("sensori-movimento").toList());
        assertEquals(30, d.getInt("soglia"));
        String rpc = chiedi("rpc/casa/antifurto", "{\"request\":\"description\"}", "from/casa/antifurto");
        // The rpc request must return the same content as the broadcast description.
        assertEquals(d.toMap(), new JSONObject(rpc).toMap());
    }

    @Test
    public void stato() throws Exception {
        assertEquals("{\"status\":0}", chiedi("to/all", "{request:status}", "from/casa/antifurto"));
    }

    @Test
    public void armaEDisarma() throws Exception {
        arma();
        assertEquals(1, leggi("stato.json").getInt("stato"));
        assertEquals("{cmd:0}", chiedi("from/casa/gpio/IN0", "{event:1}", "to/casa/gpio/OUT0"));
        assertEquals("{\"event\":false}", chiedi("from/casa/gpio/OUT0", "{\"event\":0}", "from/casa/antifurto/antifurto"));
        assertEquals("{cmd:0}", attendi("to/casa/gpio/OUT1"));
        assertEquals("{\"event\":0}", attendi("from/casa/antifurto/valore"));
        assertEquals(0, leggi("stato.json").getInt("stato"));
    }

    @Test
    public void movimentoFinoAllaSoglia() throws Exception {
        arma();
        // With IN1's delta of 20 and a threshold of 30, the first movement gives 20 and the second
        // gives 40, which reaches the threshold and brings the sound command on OUT1.
        assertEquals("{\"event\":20}", chiedi("from/casa/gpio/IN1", "{event:1}", "from/casa/antifurto/valore"));
        assertEquals("{\"event\":40}", chiedi("from/casa/gpio/IN1", "{event:1}", "from/casa/antifurto/valore"));
        assertEquals("{cmd:1}", attendi("to/casa/gpio/OUT1"));
        assertEquals(40, leggi("stato.json").getInt("valore"));
    }

    @Test
    public void suonoAllarmeSoloSeCambia() throws Exception {
        assertEquals("{\"event\":true}", chiedi("from/casa/gpio/OUT1", "{\"event\":1}", "from/casa/antifurto/allarme"));
        assertEquals("{\"event\":0}", attendi("from/casa/antifurto/valore"));
        // A status report on OUT1 while the alarm is already on must not publish a second alarm
        // event.
        mqtt.publish("from/casa/gpio/OUT1", "{\"status\":1}".getBytes(), 1, false);
        assertTrue(descrivi().getBoolean("allarme"));
        // poll without a timeout only checks that nothing is waiting now.
        assertNull(coda("from/casa/antifurto/allarme").poll());
    }

    @Test
    public void nuovoSensore() throws Exception {
        // The sensor is sent as "in3" but is expected in the files and the description as "IN3".
        assertNotNull(chiedi("conf/casa/antifurto/sensore", "{\"in\":\"in3\",\"delta\":20}", "from/casa/antifurto/sensore"));
        assertEquals(20, leggi("CONF/deltaSensoriMovimento.json").getInt("IN3"));
        assertEquals(List.of("IN1", "IN2", "IN3"), leggi("CONF/zona.json").getJSONArray("sensoriMovimento").toList());
        assertEquals(List.of("IN1", "IN2", "IN3"), descrivi().getJSONArray("sensori-movimento").toList());
        arma();
        assertEquals("{\"event\":20}", chiedi("from/casa/gpio/IN3", "{event:1}", "from/casa/antifurto/valore"));
    }

    @Test
    public void nuovoInterruttore() throws Exception {
        JSONObject risposta = new JSONObject(chiedi("conf/casa/antifurto", "{\"interruttore\":\"IN9\"}", "from/casa/antifurto"));
        assertEquals(Map.of("interruttore", "IN9", "outputSuono", "OUT1", "nomeOutputAntifurto", "OUT0"), risposta.toMap());
        JSONObject zona = leggi("CONF/zona.json");
        assertEquals("IN9", zona.getString("interruttore"));
        assertEquals(List.of("IN1", "IN2"), zona.getJSONArray("sensoriMovimento").toList());
        assertEquals("{cmd:1}", chiedi("from/casa/gpio/IN9", "{event:1}", "to/casa/gpio/OUT0"));
    }

    @Test
    public void sogliaTenutaDopoIlRiavvio() throws Exception {
        assertEquals("{\"soglia\":50}", chiedi("to/casa/antifurto/soglia", "{\"soglia\":50}", "from/casa/antifurto/soglia"));
        // The restarted program reads the same copied files, so the threshold must come back from
        // the threshold file.
        programma.destroy();
        programma.waitFor();
        avviaProgramma();
        assertEquals(50, descrivi().getInt("soglia"));
    }

    @Test
    public void luceAntifurto() throws Exception {
        assertEquals("{\"attiva-scenari\":\"OUT0\"}", chiedi("to/casa/antifurto/luceAntifurto", "{\"request\":1}", "to/casa/scenari/luceAntifurto"));
    }

    @Test
    public void riallineamentoConLaLuce() throws Exception {
        // A status report from OUT0 sets the state to armed without a switch press, and a status
        // of 0 later must disarm and clear the value.
        mqtt.publish("from/casa/gpio/OUT0", "{\"status\":1}".getBytes(), 1, false);
        assertEquals(1, descrivi().getInt("stato"));
        assertEquals(1, leggi("stato.json").getInt("stato"));
        assertEquals("{\"event\":20}", chiedi("from/casa/gpio/IN1", "{event:1}", "from/casa/antifurto/valore"));
        mqtt.publish("from/casa/gpio/OUT0", "{\"status\":0}".getBytes(), 1, false);
        JSONObject d = descrivi();
        assertEquals(0, d.getInt("stato"));
        assertEquals(0, d.getInt("valore-attuale"));
        assertEquals(0, leggi("stato.json").getInt("valore"));
    }

    //luce senza pressione, movimento ad antifurto spento, sensore senza delta: nessun effetto
    @Test
    public void messaggiIgnorati() throws Exception {
        mqtt.publish("from/casa/gpio/OUT0", "{\"event\":1}".getBytes(), 1, false);
        mqtt.publish("from/casa/gpio/IN1", "{event:1}".getBytes(), 1, false);
        // This sensor configuration has no "delta" key.
        mqtt.publish("conf/casa/antifurto/sensore", "{\"in\":\"in3\"}".getBytes(), 1, false);
        JSONObject d = descrivi();
        assertFalse(d.getBoolean("antifurto"));
        assertEquals(0, d.getInt("valore-attuale"));
        assertEquals(List.of("IN1", "IN2"), d.getJSONArray("sensori-movimento").toList());
        assertNull(coda("from/casa/antifurto/antifurto").poll());
        assertNull(coda("from/casa/antifurto/sensore").poll());
        assertFalse(leggi("CONF/deltaSensoriMovimento.json").has("IN3"));
    }
}
