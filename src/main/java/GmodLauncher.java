/// Garry's Mod launcher entry point.
public class GmodLauncher {
    /**
     * Starts the shared launcher hub as the Garry’s Mod build rather than Arma Reforger.
     */
    public static void main(String[] args) { Hub.start(false, args); }
}
