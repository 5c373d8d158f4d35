package code;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

//thread che pubblica in ordine i messaggi messi in coda
public class Publisher extends Thread {
    /**
     * Unbounded queue, so aggiungiComando never blocks; the single consumer thread keeps insertion
     * order.
     */
    private final BlockingQueue<String[]> coda = new LinkedBlockingQueue<>();
    /**
     * volatile because it is set from a different thread than the one publishing.
     */
    private volatile MqttClient client;

    //connessione su cui pubblicare (l'ultima dopo una riconnessione)
    public void setClient(MqttClient client) {
        this.client = client;
    }

    //mette in coda il messaggio, senza attendere la pubblicazione
    public void aggiungiComando(String topic, String messaggio) {
        coda.add(new String[]{topic, messaggio});
    }

    public void run() {
        while (true) {
            try {
                String[] comando = coda.take();
                // With no client set this throws a NullPointerException, which is not caught and
                // ends the thread.
                client.publish(comando[0], new MqttMessage(comando[1].getBytes(StandardCharsets.UTF_8)));
            } catch (InterruptedException e) {
                // Interrupting the thread ends it.
                return;
            } catch (MqttException e) {
                // A failed message is dropped, not requeued; the loop moves on to the next one.
                System.out.println("Pubblicazione fallita: " + e.getMessage());
            }
        }
    }
}
