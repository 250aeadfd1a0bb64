/// Garry's Mod launcher entry point.
public class GmodLauncher {
    /**
     * Starts the shared launcher hub with false and the given arguments.
     */
    public static void main(String[] args) { Hub.start(false, args); }
}
