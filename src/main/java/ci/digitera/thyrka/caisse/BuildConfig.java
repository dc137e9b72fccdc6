package ci.digitera.thyrka.caisse;

/**
 * Décrit les constantes de niveau de compilation de l'application.
 */
public final class BuildConfig {
    /**
     * Indique si l'application a été compilée en mode débogage.
     */
    public static final boolean DEBUG = false;

    /**
     * Le nom de paquet auquel l'application fait référence.
     */
    public static final String APPLICATION_ID = "ci.digitera.thyrka.caisse";

    /**
     * Le type de compilation de l'application.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * Le numéro de version de l'application.
     */
    public static final int VERSION_CODE = 1606431;

    /**
     * Le nom de la version de l'application.
     */
    public static final String VERSION_NAME = "3.4.0 (1606431)";

    /**
     * L'URL du Central.
     */
    public static final String CENTRAL_URL = "https://central.editeur.example";

    /**
     * L'URL qui délivre les mises à jour de l'application.
     */
    public static final String UPDATE_URL = System.getProperty("caisse.updateUrl", "https://editeur.example/telechargements/application.json");
}
