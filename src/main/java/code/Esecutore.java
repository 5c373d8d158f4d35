/*
 * Keeps a running motion value built from sensor deltas and compares it with a threshold. The
 * value is stored under "valore" in the state file, and the threshold comes from its own file.
 * aggiungiVal adds a delta, saves it, queues the new value on the Publisher, and at or above the
 * threshold queues a command that turns the sound output on. The instance methods are
 * synchronized, so concurrent deltas are not lost. The threshold is static and shared by every
 * instance.
 */
package code;

import java.io.IOException;

import org.json.JSONObject;

import static code.Antifurto.getMqttTree;
import static code.Helper.leggiFile;
import static code.Helper.scriviFile;

public class Esecutore {
    private static final String FILE_STATO = "../res/stato.json";
    private static final String FILE_SOGLIA = "../res/CONF/soglia.json";

    private static int soglia;
    private int valore;
    private Antifurto client;
    private Publisher publisher;

    public Esecutore(Antifurto client, Publisher publisher) throws IOException {
        this.client = client;
        this.publisher = publisher;
        valore = new JSONObject(leggiFile(FILE_STATO)).getInt("valore");
        soglia = new JSONObject(leggiFile(FILE_SOGLIA)).getInt("soglia");
    }

    public static int getSoglia() {
        return soglia;
    }

    //cambia la soglia e la salva nel file
    public static void setSoglia(int nuovaSoglia) throws IOException {
        // The file is written first, so if writing throws, the in-memory threshold keeps its old
        // value. The file is replaced by an object holding only "soglia".
        scriviFile(new JSONObject().put("soglia", nuovaSoglia), FILE_SOGLIA);
        soglia = nuovaSoglia;
    }

    public int getValore() {
        return valore;
    }

    //aggiunge il delta di un sensore, e fa suonare l'allarme se si raggiunge la soglia
    public synchronized void aggiungiVal(int delta) {
        // Example with threshold 30 and delta 20: 0 becomes 20 with no alarm, then 40, which is at
        // least 30, so the sound command is queued.
        valore += delta;
        try {
            salvaValore();
        } catch (IOException e) {
            System.out.println("Errore nel salvataggio del valore: " + e.getMessage());
        }
        publisher.aggiungiComando("from/" + getMqttTree() + "/antifurto/valore", new JSONObject().put("event", valore).toString());
        // Once the value reaches the threshold, every further delta queues another on command.
        if (valore >= soglia)
            publisher.aggiungiComando("to/" + getMqttTree() + "/gpio/" + client.getNomeOutputSuono(), "{cmd:1}"); //accendi l'allarme
    }

    //azzera il valore e lo salva
    public synchronized void reset() throws IOException {
        valore = 0;
        salvaValore();
    }

    private void salvaValore() throws IOException {
        // Read-modify-write keeps the other keys, such as "stato", which Automa writes to the same
        // file.
        JSONObject statoFile = new JSONObject(leggiFile(FILE_STATO));
        statoFile.put("valore", valore);
        scriviFile(statoFile, FILE_STATO);
    }
}
