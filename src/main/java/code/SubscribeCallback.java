/*
 * Receives every MQTT message for this alarm node, routes it by topic to a handler, and queues the
 * replies and commands through Publisher.aggiungiComando. The handlers keep the state held by
 * Automa (switch, sound and overall state) and the value summed by Esecutore in step with the GPIO
 * outputs, and they rewrite the JSON config and state files under ../res. A press of the switch
 * only sends a command; the switch state flips later, when the light output reports an event, and
 * the field contatore pairs each press with that event. If the connection drops, it retries
 * startClient for a bounded time and ends the process if that fails.
 */
package code;

import java.io.IOException;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import static code.Antifurto.addSensore;
import static code.Antifurto.getMqttTree;
import static code.Helper.leggiFile;
import static code.Helper.scriviFile;

@SuppressWarnings("Duplicates")
public class SubscribeCallback implements MqttCallback {
    //tempo massimo (in ms) per riconnettersi al broker
    private static final long TEMPO_RICONNESSIONE = 600000L;

    private Antifurto client;
    private Publisher publisher;
    private Esecutore esec;
    private Automa automa;
    /**
     * Number of switch presses whose command to the light output has not yet been answered by an
     * event from that output; raised in handleStateMsgFromInterruttore, lowered in
     * handleLuceAntifurto, and never left below zero.
     */
    private int contatore = 0;

    public SubscribeCallback(Antifurto client, Publisher publisher, Esecutore esec, Automa automa){
        this.client = client;
        this.publisher = publisher;
        this.esec = esec;
        this.automa = automa;
    }

    /**
     * Calls startClient again at once after each MqttException, with the same Esecutore and
     * Publisher, until one call succeeds or ten minutes have passed since the first attempt. The
     * elapsed time is updated only after a failure, so once the loop stops it is at or past the
     * limit only when the last attempt failed.
     */
    public void connectionLost(Throwable cause){ //riprova a connettersi al broker per un certo periodo di tempo
        boolean riprova = true;
        Date dataPartenzaRiconnessione = new Date();
        //quanto sono passati dall'inizio della riconnessione
        long quantoÈPassato = Math.abs((new Date()).getTime() - dataPartenzaRiconnessione.getTime());
        while(riprova & quantoÈPassato<TEMPO_RICONNESSIONE) {
            try{
                client.startClient(esec, publisher);
                riprova = false; //esci dal while
            } catch (MqttException e){
                quantoÈPassato = Math.abs((new Date()).getTime() - dataPartenzaRiconnessione.getTime());
                //riprova
            }
        }
        // Reached only when the time ran out, so the process ends with status 1 rather than
        // staying up without a broker.
        if(quantoÈPassato>=TEMPO_RICONNESSIONE){
            System.out.println("Tentativo di riconnessione fallito");
            System.exit(1);
        }
    }

    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Broadcast requests are compared as exact text and never parsed, so a payload with quoted
        // keys or extra spaces gets no reply; the return keeps these payloads from reaching the
        // JSON parse below.
        if(topic.equals("to/all")){
            System.out.println("MESSAGGIO MQTT = "+message.toString());
            if(message.toString().equals("{request:description}"))
                sendMyState("from/"+getMqttTree()+"/antifurto/description");
            if(message.toString().equals("{request:status}"))
                sendMyStateToAll("from/"+getMqttTree()+"/antifurto");
            return;
        }
        // Every other topic must carry a JSON object; a payload that does not parse throws
        // JSONException out of messageArrived.
        JSONObject json = new JSONObject(message.toString());
        if(topic.equals("conf/"+getMqttTree()+"/antifurto/sensore")){
            if(json.has("in") && json.has("delta"))
                handleConfSensoreMovimento(json);
            return;
        }
        if(topic.equals("conf/"+getMqttTree()+"/antifurto")){
            handleNewConfig(json);
            return;
        }
        if(topic.equals("to/"+getMqttTree()+"/antifurto/luceAntifurto")){
            if(json.has("request"))
                sendOutAntifurto();
            return;
        }
        if( topic.equals("to/"+getMqttTree()+"/antifurto/soglia")){
            if(json.has("soglia"))
                handleSetSoglia(json);
            return;
        }
        // Unlike to/all, this topic expects the quoted form of the request, and the description
        // goes to from/<tree>/antifurto instead of .../description.
        if(topic.equals("rpc/"+getMqttTree()+"/antifurto")){
            if(message.toString().equals("{\"request\":\"description\"}"))
                sendMyState("from/"+getMqttTree()+"/antifurto");
            return;
        }
        //messaggio con lo stato dell'uscita del suono d'allarme
        if(topic.equals("from/"+getMqttTree()+"/gpio/"+client.getNomeOutputSuono())){
            // -1 marks a payload with neither "status" nor "event", and
            // handleStateMsgFromOutputSuono then ignores it.
            int stato=-1;
            if(json.has("status"))
                stato = json.getInt("status");
            else if (json.has("event"))
                stato = json.getInt("event");
            handleStateMsgFromOutputSuono(stato);
            return;
        }
        //messaggio con lo stato dell'uscita luce antifurto
        if(topic.equals("from/"+getMqttTree()+"/gpio/"+client.getNomeOutputAntifurto())) {
            // A payload with both keys runs both handlers, the event one first.
            if (json.has("event"))
                handleLuceAntifurto();
            if (json.has("status"))
                setConsistentStatus(json);
            return;
        }
        // Any topic not matched above must have an "event" key, or getInt throws; only event 1 is
        // acted on and other values are dropped.
        if(json.getInt("event")==1) {
            //messaggio inviato dall'interruttore del soggiorno/antifurto
            if (topic.equals("from/" + getMqttTree() + "/gpio/" + client.getNomeInterruttoreAntifurto())) {
                handleStateMsgFromInterruttore();
                return;
            }
            // The switch topic is checked first, so a switch whose name starts with IN is handled
            // as the switch, not as a sensor; only GPIO names starting with IN count as motion
            // sensors.
            if (topic.startsWith("from/" + getMqttTree() + "/gpio/IN")) {
                // With topic from/<tree>/gpio/<name> the split gives p[3] equal to the sensor
                // name, assuming the tree itself contains no slash.
                String[] p = topic.split("/");  //p[3] = nome sensore
                handleMovimento(p[3]);
            }
        }
    }

    //codice che si avvia quando l'interruttore viene premuto
    private synchronized void handleStateMsgFromInterruttore(){
        // Sends the opposite of the current switch state to the light output without changing the
        // state here; the state flips only when that output confirms with an event.
        if (automa.getStatoInterruttore().equals("on"))
            publisher.aggiungiComando("to/"+getMqttTree()+"/gpio/"+client.getNomeOutputAntifurto(), "{cmd:0}");  //spegni output luce antifurto
        else
            publisher.aggiungiComando("to/"+getMqttTree()+"/gpio/"+client.getNomeOutputAntifurto(), "{cmd:1}");  //accendi output luce antifurto
        contatore++;

    }
    //handle del messaggio sull'uscita che accende/spegne la luce antifurto
    private synchronized void handleLuceAntifurto() throws JSONException {
        contatore--;

        // A negative count means the output event was not answered to a press from here, so the
        // counter is reset to zero and the event does not toggle the switch.
        if (contatore < 0) {
            contatore = 0;
            return;
        }
        try {
            JSONObject json = new JSONObject();
            automa.changeStatoInterruttore();
            //se l'interruttore è stato spento
            if (automa.getStatoInterruttore().equals("off")) {
                publisher.aggiungiComando("to/" + getMqttTree() + "/gpio/" + client.getNomeOutputSuono(), "{cmd:0}"); //spegni l'allarme
                esec.reset();
                // The same object is reused and "event" is overwritten on the line after the if,
                // so the second message carries only the switch state.
                json.put("event", esec.getValore());  //invia il valore attuale dell'esecutore
                publisher.aggiungiComando("from/" + getMqttTree() + "/antifurto/valore", json.toString());
            }
            json.put("event", automa.getStatoInterrutoreTrueFalse());   //invia lo stato dell'interruttore
            publisher.aggiungiComando("from/" + getMqttTree() + "/antifurto/antifurto", json.toString());
        } catch (IOException e) {
            JSONObject json = new JSONObject();
            json.put("error", e.getMessage());
            publisher.aggiungiComando("from/" + getMqttTree() + "/antifurto/antifurto", json.toString());
        }
    }

    //handle in caso di un messaggio proveniente dall'attuator/led_suono
    private synchronized void handleStateMsgFromOutputSuono(int stato) throws JSONException, IOException {
        if (stato != -1) {
            // The raw GPIO value is turned into Automa's state word; when it equals the stored
            // sound state nothing is published, so repeated reports make no traffic.
            String semplified_status = automa.converter(stato);
            if (!semplified_status.equals(automa.getStatoSuono())) {    //se lo stato è diverso
                automa.aggiornaStatoSuono(semplified_status);
                JSONObject json = new JSONObject();
                json.put("event", automa.getStatoSuonoTrueFalse());
                publisher.aggiungiComando("from/" + getMqttTree() + "/antifurto/allarme", json.toString());
                json.put("event", esec.getValore());
                // "event" now holds the Esecutore value, replacing the sound state just sent.
                publisher.aggiungiComando("from/" + getMqttTree() + "/antifurto/valore", json.toString());
            }
        }
    }

    //handle in caso di un messaggio proveniente da un sensore di movimento (quando è mosso)
    private void handleMovimento(String nomeSensore) {
        // Each motion event adds that sensor's configured delta, but only while the switch is on;
        // with the switch off, motion is ignored.
        if (automa.getStatoInterruttore().equals("on"))
            esec.aggiungiVal(automa.getDelta(nomeSensore));
    }

    //handle per il messaggio topic = "conf/"+mqttTree+"/antifurto/sensore",
    //  messaggio = {"delta":"int", "in":"String"}
    private void handleConfSensoreMovimento(JSONObject json) throws JSONException {
        try {
            // Paths are relative to the working directory of the process.
            JSONObject deltaSensori = new JSONObject(leggiFile("../res/CONF/deltaSensoriMovimento.json"));    //leggo il file delle configurazioni dei sensori
            // Upper-casing makes "in3" and "IN3" the same key, and put replaces the delta of a
            // sensor that is already configured.
            String nomePortaSensore = json.getString("in").toUpperCase();   //nomePorta maiuscolo
            int delta = json.getInt("delta");
            deltaSensori.put(nomePortaSensore, delta);   //aggiungo la configurazione del nuovo sensore
            scriviFile(deltaSensori, "../res/CONF/deltaSensoriMovimento.json");     //scrivo nel file il nuovo sensore
            JSONObject zona = new JSONObject(leggiFile("../res/CONF/zona.json"));
            // The name is appended with no check, so configuring the same sensor twice lists it
            // twice in zona.json.
            zona.getJSONArray("sensoriMovimento").put(nomePortaSensore);
            scriviFile(zona, "../res/CONF/zona.json");    //scrivo nel file la zona col nuovo sensore
            // Both files are written before the in-memory lists and the subscription are updated,
            // so an exception after the first write leaves the files changed.
            addSensore(nomePortaSensore);   //aggiungo il sensore alla lista dei sensori in Antifurto
            automa.addDeltaSensori(nomePortaSensore, delta);
            client.addTopicToSubscribe("from/"+getMqttTree()+"/gpio/" + nomePortaSensore);
            // The reply echoes the request as received, with the "in" name in its original case.
            publisher.aggiungiComando("from/"+getMqttTree()+"/antifurto/sensore", json.toString());
        } catch (IOException | MqttException e) {
            JSONObject json1 = new JSONObject();
            json1.put("error", e.getMessage());
            publisher.aggiungiComando("from/"+ getMqttTree() + "/antifurto/sensore", json1.toString());
        }
    }

    //handle per il messaggio topic = "to/"+mqttTree+"/antifurto/soglia",
    //  messaggio = {"soglia":"int"}
    private void handleSetSoglia(JSONObject json) throws JSONException {
        try {
            // The reply reads the threshold back through getSoglia, so it shows the stored value
            // rather than the request.
            Esecutore.setSoglia(json.getInt("soglia"));
            JSONObject json1 = new JSONObject();
            json1.put("soglia", Esecutore.getSoglia());
            publisher.aggiungiComando("from/"+ getMqttTree() + "/antifurto/soglia", json1.toString());
        } catch (IOException e) {
            JSONObject json1 = new JSONObject();
            json1.put("error", e.getMessage());
            publisher.aggiungiComando("from/"+ getMqttTree() + "/antifurto/soglia", json1.toString());
        }
    }

    //handle per il messaggio topic = "rpc/"+Antifurto.getMqttTree()+"/antifurto",
    //  messaggio = {"request":"description"}
    private void sendMyState(String topic) throws JSONException {
        JSONObject json = new JSONObject();
        // Builds a full snapshot from Automa, Antifurto and Esecutore; it answers both the
        // description broadcast and the rpc request, on the topic given by the caller.
        json.put("stato", automa.getStatoAutoma());
        json.put("interruttore", client.getNomeInterruttoreAntifurto());
        json.put("sensori-movimento", Antifurto.getSensori());
        json.put("output-suono", client.getNomeOutputSuono());
        json.put("output-antifurto", client.getNomeOutputAntifurto());
        json.put("soglia", Esecutore.getSoglia());
        json.put("allarme", automa.getStatoSuonoTrueFalse());
        json.put("valore-attuale", esec.getValore());
        json.put("antifurto", automa.getStatoInterrutoreTrueFalse());
        publisher.aggiungiComando(topic, json.toString());
    }
    //riallinea lo stato dell'automa con lo stato dell'uscita luce antifurto
    //e salva lo stato e il valore attuale nel file di stato
    private void setConsistentStatus(JSONObject json) throws JSONException, IOException {

        int stato = json.getInt("status");
        // The light output is taken as the authority: off while the switch is on forces state 0
        // and clears the Esecutore value, while on with the switch off sets state 1 and keeps the
        // value.
        if(stato==0 && automa.getStatoInterruttore().equals("on")) {
            automa.setStatoAutoma(0);
            automa.aggiornaInterruttoreESuono();
            esec.reset();
        }
        if(stato==1 && automa.getStatoInterruttore().equals("off")) {
            automa.setStatoAutoma(1);
            automa.aggiornaInterruttoreESuono();
        }
        // The state file is rewritten on every status message, even when nothing changed above.
        JSONObject statoFile = new JSONObject(leggiFile("../res/stato.json"));
        statoFile.put("stato", automa.getStatoAutoma());
        statoFile.put("valore", esec.getValore());
        scriviFile(statoFile, "../res/stato.json");
    }

    //topic = "to/"+mqtt-tree+"/antifurto/luceAntifurto"
    //  messaggio = {"request":...}
    private void sendOutAntifurto() throws JSONException {
        JSONObject json = new JSONObject();
        // Asks the scenari service to start the luceAntifurto scenario, giving it the name of the
        // light output.
        json.put("attiva-scenari", client.getNomeOutputAntifurto());
        publisher.aggiungiComando("to/"+ getMqttTree() +"/scenari/luceAntifurto", json.toString());
    }

    //topic = "to/all"
    private void sendMyStateToAll(String topic) throws JSONException {
        JSONObject json = new JSONObject();
        // Broadcast status carries only the overall state number, unlike the full description.
        json.put("status", automa.getStatoAutoma());
        publisher.aggiungiComando(topic, json.toString());
    }

    //topic = "conf/"+mqtt-tree+"/antifurto"
    //  messaggio = {"interruttore":"String", "outputSuono":"String", "nomeOutputAntifurto":"String"}
    private void handleNewConfig(JSONObject json) throws JSONException{
        JSONObject risp = new JSONObject();
        try{
            // For each key, the old topic is dropped using the current name before the setter
            // replaces it, then the new name is subscribed; keys that are absent leave their
            // output unchanged.
            if(json.has("interruttore")) {
                client.unsubscribeTopic("from/"+getMqttTree()+"/gpio/" + client.getNomeInterruttoreAntifurto());  //disiscriviti dall'interruttore
                String config_value = json.getString("interruttore");
                client.setNomeInterruttoreAntifurto(config_value);                //cambia il nome dell'interruttore
                client.addTopicToSubscribe("from/"+getMqttTree()+"/gpio/"+config_value);    //iscriviti all'interruttore
            }
            if (json.has("outputSuono")) {
                client.unsubscribeTopic("from/"+getMqttTree()+"/gpio/" + client.getNomeOutputSuono());
                String config_value = json.getString("outputSuono");
                client.setNomeOutputSuono(config_value);
                client.addTopicToSubscribe("from/"+getMqttTree()+"/gpio/"+config_value);
            }
            if (json.has("nomeOutputAntifurto")) {
                client.unsubscribeTopic("from/"+getMqttTree()+"/gpio/" + client.getNomeOutputAntifurto());
                String config_value = json.getString("nomeOutputAntifurto");
                client.setNomeOutputAntifurto(config_value);
                client.addTopicToSubscribe("from/"+getMqttTree()+"/gpio/"+config_value);
            }
            risp.put("interruttore", client.getNomeInterruttoreAntifurto());
            risp.put("outputSuono", client.getNomeOutputSuono());
            risp.put("nomeOutputAntifurto", client.getNomeOutputAntifurto());
            //conf/"+getMqttTree()+"/antifurto  non gestisce i sensori
            risp.put("sensoriMovimento", new JSONObject(leggiFile("../res/CONF/zona.json")).get("sensoriMovimento"));
            scriviFile(risp, "../res/CONF/zona.json");
            // Removed so the published reply lists only the three names.
            risp.remove("sensoriMovimento");
            publisher.aggiungiComando("from/"+ getMqttTree() + "/antifurto", risp.toString());
        }catch(MqttException | IOException e){
            JSONObject json1 = new JSONObject();
            json1.put("error", e.getMessage());
            publisher.aggiungiComando("from/"+ getMqttTree() + "/antifurto", json1.toString());
        }
    }
}
