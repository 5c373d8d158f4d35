package code;

import java.io.IOException;

import org.json.JSONObject;

import static code.Helper.leggiFile;
import static code.Helper.scriviFile;

public class Automa {
    private static final String FILE_STATO = "../res/stato.json";

    //stato: 0 = antifurto spento, 1 = antifurto acceso, 2 = spento con allarme, 3 = acceso con allarme
    private int statoAutoma;
    private String statoInterruttore;
    private String statoSuono;
    private JSONObject deltaSensori;

    public Automa() throws IOException {
        // stato.json must hold an integer "stato", otherwise construction fails with a
        // JSONException.
        statoAutoma = new JSONObject(leggiFile(FILE_STATO)).getInt("stato");
        deltaSensori = new JSONObject(leggiFile("../res/CONF/deltaSensoriMovimento.json"));
        aggiornaInterruttoreESuono();
    }

    public int getStatoAutoma() {
        return statoAutoma;
    }

    /**
     * Only the number changes; call aggiornaInterruttoreESuono to bring the two strings in line.
     */
    public void setStatoAutoma(int statoAutoma) {
        this.statoAutoma = statoAutoma;
    }

    //ricava lo stato dell'interruttore e del suono dallo stato dell'automa
    public void aggiornaInterruttoreESuono() {
        // Bit 0 is the switch and bit 1 the sound: stato 3 gives "on"/"on", stato 2 gives
        // "off"/"on". Any quotient other than 1, such as 4 / 2 = 2, reads as "off".
        statoInterruttore = converter(statoAutoma % 2);
        statoSuono = converter(statoAutoma / 2);
    }

    public String getStatoInterruttore() {
        return statoInterruttore;
    }

    public boolean getStatoInterrutoreTrueFalse() {
        return statoInterruttore.equals("on");
    }

    //accende/spegne l'antifurto e salva il nuovo stato
    public void changeStatoInterruttore() throws IOException {
        // Only the string is flipped; salvaStato then derives statoAutoma from it.
        statoInterruttore = getStatoInterrutoreTrueFalse() ? "off" : "on";
        salvaStato();
    }

    public String getStatoSuono() {
        return statoSuono;
    }

    public boolean getStatoSuonoTrueFalse() {
        return statoSuono.equals("on");
    }

    //aggiorna lo stato del suono ("on"/"off") e salva il nuovo stato
    public void aggiornaStatoSuono(String statoSuono) throws IOException {
        this.statoSuono = statoSuono;
        salvaStato();
    }

    //valore di un'uscita GPIO: 1 = "on", 0 = "off"
    public String converter(int valore) {
        return valore == 1 ? "on" : "off";
    }

    //delta del sensore di movimento, 0 se il sensore non è configurato
    public int getDelta(String nomeSensore) {
        return deltaSensori.optInt(nomeSensore);
    }

    public void addDeltaSensori(String nomeSensore, int delta) {
        deltaSensori.put(nomeSensore, delta);
    }

    //ricalcola lo stato dell'automa e lo scrive nel file di stato
    private void salvaStato() throws IOException {
        // Inverse of aggiornaInterruttoreESuono: switch on and sound off gives 1 + 0 = 1.
        statoAutoma = (getStatoInterrutoreTrueFalse() ? 1 : 0) + (getStatoSuonoTrueFalse() ? 2 : 0);
        // The file is read first so that other keys, such as "valore" written by Esecutore, are
        // kept.
        JSONObject statoFile = new JSONObject(leggiFile(FILE_STATO));
        statoFile.put("stato", statoAutoma);
        scriviFile(statoFile, FILE_STATO);
    }
}
