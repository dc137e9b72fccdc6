package ci.digitera.thyrka.caisse;

/**
 * Répertorie les ressources de l'application.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int fond = 0x7f030004;
        public static int fond_clair = 0x7f030005;
        public static int icone_fond = 0x7f030006;
        public static int teal = 0x7f030009;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Thyrka = 0x7f0c000a;

        private style() {
        }
    }

    public static final class xml {
        public static int aucune_sauvegarde = 0x7f0e0000;

        private xml() {
        }
    }
}
