package app.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The language table and the lists the screens share. A row of languages is: [0] language code,
 * [1] English name, [2] the name in the language itself (title line of a picker row), [3] the flag
 * file under assets/Flags/, [4] the name shown on the main screen, [5] the sample words, one space
 * between words (onSearchSubmitted splits on single spaces), each at most 20 letters.
 */
public final class FruitLanguages {
    public static String[][] languages = {
            {"en", "English", "English", "en.png", "English", "Apple Banana Cherry Grape Lemon Mango Orange Peach Pear Plum"},
            {"fr", "French", "Fran\u00e7ais", "fr.png", "French", "Pomme Poire Banane Orange Fraise Raisin Cerise Abricot Melon Citron"},
            {"de", "German", "Deutsch", "de.png", "German", "Apfel Birne Banane Kirsche Traube Zitrone Pfirsich Pflaume Melone Erdbeere"},
            {"es", "Spanish", "Espa\u00f1ol", "es.png", "Spanish", "Manzana Pera Banana Cereza Uva Naranja Lim\u00f3n Melocot\u00f3n Fresa Pi\u00f1a"},
            {"it", "Italian", "Italiano", "it.png", "Italian", "Mela Pera Banana Ciliegia Uva Arancia Limone Pesca Fragola Melone"},
            {"pt", "Portuguese", "Portugu\u00eas", "pt.png", "Portuguese", "Ma\u00e7\u00e3 Pera Banana Cereja Uva Laranja Lim\u00e3o P\u00eassego Morango Ameixa"},
            {"nl", "Dutch", "Nederlands", "nl.png", "Dutch", "Appel Peer Banaan Kers Druif Sinaasappel Citroen Perzik Aardbei Pruim"},
            {"sv", "Swedish", "Svenska", "sv.png", "Swedish", "\u00c4pple P\u00e4ron Banan K\u00f6rsb\u00e4r Druva Apelsin Citron Persika Jordgubbe Plommon"},
            {"pl", "Polish", "Polski", "pl.png", "Polish", "Jab\u0142ko Gruszka Banan Wi\u015bnia Winogrono Pomara\u0144cza Cytryna Brzoskwinia Truskawka \u015aliwka"},
            {"tr", "Turkish", "T\u00fcrk\u00e7e", "tr.png", "Turkish", "Elma Armut Muz Kiraz \u00dcz\u00fcm Portakal Limon \u015eeftali \u00c7ilek Erik"},
            {"ru", "Russian", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "ru.png", "Russian", "\u042f\u0431\u043b\u043e\u043a\u043e \u0413\u0440\u0443\u0448\u0430 \u0411\u0430\u043d\u0430\u043d \u0412\u0438\u0448\u043d\u044f \u0412\u0438\u043d\u043e\u0433\u0440\u0430\u0434 \u0410\u043f\u0435\u043b\u044c\u0441\u0438\u043d \u041b\u0438\u043c\u043e\u043d \u041f\u0435\u0440\u0441\u0438\u043a \u041a\u043b\u0443\u0431\u043d\u0438\u043a\u0430 \u0421\u043b\u0438\u0432\u0430"},
            {"el", "Greek", "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac", "el.png", "Greek", "\u039c\u03ae\u03bb\u03bf \u0391\u03c7\u03bb\u03ac\u03b4\u03b9 \u039c\u03c0\u03b1\u03bd\u03ac\u03bd\u03b1 \u039a\u03b5\u03c1\u03ac\u03c3\u03b9 \u03a3\u03c4\u03b1\u03c6\u03cd\u03bb\u03b9 \u03a0\u03bf\u03c1\u03c4\u03bf\u03ba\u03ac\u03bb\u03b9 \u039b\u03b5\u03bc\u03cc\u03bd\u03b9 \u03a1\u03bf\u03b4\u03ac\u03ba\u03b9\u03bd\u03bf \u03a6\u03c1\u03ac\u03bf\u03c5\u03bb\u03b1"},
            {"ar", "Arabic", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "ar.png", "Arabic", "\u062a\u0641\u0627\u062d \u0645\u0648\u0632 \u0628\u0631\u062a\u0642\u0627\u0644 \u0639\u0646\u0628 \u0644\u064a\u0645\u0648\u0646 \u0645\u0627\u0646\u062c\u0648 \u0641\u0631\u0627\u0648\u0644\u0629 \u0631\u0645\u0627\u0646 \u0645\u0634\u0645\u0634 \u0643\u0631\u0632"},
            {"hi", "Hindi", "\u0939\u093f\u0928\u094d\u0926\u0940", "hi.png", "Hindi", "\u0938\u0947\u092c \u0915\u0947\u0932\u093e \u0906\u092e \u0905\u0902\u0917\u0942\u0930 \u0938\u0902\u0924\u0930\u093e \u0905\u0928\u093e\u0930 \u0928\u0940\u0902\u092c\u0942 \u092a\u092a\u0940\u0924\u093e \u0905\u092e\u0930\u0942\u0926 \u0928\u093e\u0930\u093f\u092f\u0932"},
            {"bn", "Bengali", "\u09ac\u09be\u0982\u09b2\u09be", "bn.png", "Bengali", "\u0986\u09aa\u09c7\u09b2 \u0995\u09b2\u09be \u0986\u09ae \u0986\u0999\u09c1\u09b0 \u0995\u09ae\u09b2\u09be \u09a1\u09be\u09b2\u09bf\u09ae \u09b2\u09c7\u09ac\u09c1 \u09aa\u09c7\u0981\u09aa\u09c7 \u09aa\u09c7\u09af\u09bc\u09be\u09b0\u09be \u09a8\u09be\u09b0\u0995\u09c7\u09b2"},
            {"ta", "Tamil", "\u0ba4\u0bae\u0bbf\u0bb4\u0bcd", "ta.png", "Tamil", "\u0b86\u0baa\u0bcd\u0baa\u0bbf\u0bb3\u0bcd \u0bb5\u0bbe\u0bb4\u0bc8\u0baa\u0bcd\u0baa\u0bb4\u0bae\u0bcd \u0bae\u0bbe\u0bae\u0bcd\u0baa\u0bb4\u0bae\u0bcd \u0ba4\u0bbf\u0bb0\u0bbe\u0b9f\u0bcd\u0b9a\u0bc8 \u0b86\u0bb0\u0b9e\u0bcd\u0b9a\u0bc1 \u0bae\u0bbe\u0ba4\u0bc1\u0bb3\u0bc8 \u0b8e\u0bb2\u0bc1\u0bae\u0bbf\u0b9a\u0bcd\u0b9a\u0bc8 \u0baa\u0baa\u0bcd\u0baa\u0bbe\u0bb3\u0bbf \u0b95\u0bca\u0baf\u0bcd\u0baf\u0bbe \u0ba4\u0bc7\u0b99\u0bcd\u0b95\u0bbe\u0baf\u0bcd"},
    };
    /** Languages with their usage count in column 6, most used first (at most six). */
    public static List<Object[]> recentLanguages = new ArrayList<>();
    /** The picker's rows: the "recent" header, the recent languages, the "all" header, every language. */
    public static ArrayList<Object[]> dictionaryRows = new ArrayList<>();
    /** Words and title the user had before applyLoadedWordList put a saved puzzle in their place. */
    public static List<String> pendingLanguages = new ArrayList<>();
    public static String selectedLanguage = "";
    /** Words and title the user had before the example words replaced them (LoadWordsRunnable 0). */
    public static List<String> languageCodes = new ArrayList<>();
    public static String currentLanguage = "";
    /** Words a user who has not paid added from the import panel; a0.DelayedTask takes them out again. */
    public static List<String> recentFruits = new ArrayList<>();
}
