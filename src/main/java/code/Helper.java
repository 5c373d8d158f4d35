package code;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class Helper {
    //restituisce tutto il contenuto del file
    public static String leggiFile(String path) throws IOException {
        // Reads the whole file as UTF-8; a missing file throws IOException.
        return Files.readString(Paths.get(path));
    }

    //scrive il json nel file, sostituendone il contenuto
    public static void scriviFile(JSONObject json, String path) throws IOException {
        // Creates or truncates the file, then writes the JSON indented by 4 spaces.
        Files.writeString(Paths.get(path), json.toString(4));
    }
}
