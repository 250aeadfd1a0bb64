/*
 * Keeps a process-wide list of file transfers, lets only one hold the transfer slot at a time, and
 * offers a shared pause switch plus a dialog showing each job's progress. A caller gets a Job from
 * begin, which blocks for the slot. It then reports progress through update, checks pauseRequested
 * and calls awaitResume to wait out a pause. It marks success with complete and must close the job
 * to free the slot. The class also builds website menu entries, detects the running game build
 * from the classes present, and opens links in a browser.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/// Bounded sequential downloads plus the launcher's game library links.
final class DownloadQueue {
    /**
     * One fair permit: transfers run one after another, in the order their callers began waiting.
     */
    private static final Semaphore SLOT = new Semaphore(1, true);
    /**
     * Monitor guarding the paused flag; awaitResume waits on it and the pause button notifies it
     * on resume.
     */
    private static final Object PAUSE = new Object();
    private static final List<Job> JOBS = new ArrayList<>();
    private static volatile boolean paused;

    private static final Map<String, String> GAMES = Map.ofEntries(
        Map.entry("GmodLauncher","gmod"), Map.entry("ReforgerLauncher","reforger"),
        Map.entry("GtaLauncher","gta"), Map.entry("DayzLauncher","dayz"),
        Map.entry("WowLauncher","wow"), Map.entry("RustLauncher","rust"),
        Map.entry("ZoneLauncher","stalker"), Map.entry("L2Launcher","lineage2"),
        Map.entry("CounterStrikeLauncher","cs"), Map.entry("ArmaLauncher","arma3"),
        Map.entry("ValheimLauncher","valheim"), Map.entry("ZomboidLauncher","zomboid"),
        Map.entry("TerrariaLauncher","terraria"), Map.entry("ArkLauncher","ark"));

    private DownloadQueue() {}

    /// Starts one queued file transfer. Closing the Job releases the slot.
    static Job begin(URI uri) throws InterruptedException {
        String path = uri.getPath();
        String label = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        if (label.isBlank() || label.length() > 120) label = uri.getHost();
        Job job = new Job(label == null ? "" : label);
        synchronized (JOBS) {
            // The oldest finished jobs are pruned one by one only while the list holds more than 20
            // entries, so a short history stays visible in the dialog.
            for (var it = JOBS.iterator(); JOBS.size() > 20 && it.hasNext();)
                if (it.next().finished) it.remove();
            JOBS.add(job);
        }
        try {
            // Blocks until the previous job closes. The job is already listed, so the dialog shows
            // it as waiting meanwhile.
            SLOT.acquire();
            job.acquired = true;
            job.phase = 1;
            return job;
        } catch (InterruptedException e) {
            // acquired is still false here, so close marks the job failed without releasing a
            // permit it never took.
            job.close();
            throw e;
        }
    }

    /// One queued file operation.
    static final class Job implements AutoCloseable {
        private final String label;
        /**
         * total stays -1 until update supplies a size; line shows a percentage only when total is
         * positive.
         */
        private volatile long bytes, total = -1;
        private volatile int phase; // 0 waiting, 1 downloading, 2 paused, 3 done, 4 failed.
        private volatile boolean finished;
        private boolean acquired;

        private Job(String label) { this.label = label; }

        void update(long copied, long expected) { bytes = copied; total = expected; }

        boolean pauseRequested() { return paused; }

        /// Blocks while the queue is paused.
        void awaitResume() throws InterruptedException {
            // Loops on paused to survive spurious wakeups. phase returns to 1 once the flag
            // clears, or at once if the queue was not paused.
            synchronized (PAUSE) {
                while (paused) {
                    phase = 2;
                    PAUSE.wait();
                }
                phase = 1;
            }
        }

        void complete() { phase = 3; }

        @Override
        public void close() {
            // Any job closed without complete() is reported as failed, including one interrupted
            // while waiting for the slot.
            if (phase != 3) phase = 4;
            finished = true;
            // Releases only a permit this job acquired, so the semaphore never exceeds one permit.
            if (acquired) SLOT.release();
        }

        private String line(LauncherLanguage language) {
            String state = switch (phase) {
                case 0 -> language.text("Очікує","Waiting");
                case 1 -> language.text("Завантажується","Downloading");
                case 2 -> language.text("На паузі","Paused");
                case 3 -> language.text("Завантажено","Downloaded");
                default -> language.text("Помилка","Failed");
            };
            String progress = phase == 0 ? "" : "  " + units(bytes)
                    + (total > 0 ? " / " + units(total) + " · " + Math.min(100, bytes * 100 / total) + "%" : "");
            return "• " + label + " — " + state + progress;
        }
    }

    private static String units(long value) {
        // Whole KiB below 1 MiB (1536 gives 1 KiB), one-decimal MiB above (3145728 gives 3.0 MiB).
        // Locale.ROOT keeps the dot separator.
        if (value < 1024) return value + " B";
        if (value < 1024 * 1024) return (value / 1024) + " KiB";
        return String.format(Locale.ROOT, "%.1f MiB", value / 1048576.0);
    }

    static void addMenu(JPopupMenu menu, Component parent, LauncherLanguage language) {
        menu.addSeparator();
        GameLinks.add(menu, parent, language);
        JMenuItem files = new JMenuItem(language.text("Добірки файлів","File collections"));
        files.addActionListener(ignored -> openLibrary(parent, language, "collections"));
        menu.add(files);
        JMenuItem events = new JMenuItem(language.text("Граємо сьогодні","Playing today"));
        events.addActionListener(ignored -> openLibrary(parent, language, "events"));
        menu.add(events);
        JMenuItem queue = new JMenuItem(language.text("Черга завантажень","Download queue"));
        queue.addActionListener(ignored -> show(parent, language));
        menu.add(queue);
    }

    static void openLibrary(Component parent, LauncherLanguage language, String collection) {
        String game = game();
        // The tag is lowercased, so en-US becomes en-us. Ukrainian omits the lang parameter, and
        // the collection name becomes the URL fragment.
        String lang = language.locale().toLanguageTag().toLowerCase(Locale.ROOT);
        URI uri = URI.create("https://games-portal.example/launcher-builder/games/" + game + "/?library=1" + (lang.equals("uk") ? "" : "&lang=" + lang) + "#" + collection);
        browse(parent, uri);
    }

    static String game() {
        return GAMES.entrySet().stream()
                .filter(entry -> DownloadQueue.class.getResource("/" + entry.getKey() + ".class") != null)
                .map(Map.Entry::getValue).findFirst().orElse("minecraft");
    }

    /// Opens a link in the user's default browser or shows the link when browsing fails.
    static void browse(Component parent, URI uri) {
        try {
            // Any failure, including a platform without desktop browsing, falls back to a
            // read-only field the user can copy the link from.
            Desktop.getDesktop().browse(uri);
        } catch (Exception ignored) {
            JTextField field = new JTextField(uri.toString());
            field.setEditable(false);
            JOptionPane.showMessageDialog(parent, field, "Games-Portal.example", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /// Shows every accepted transfer and its current status.
    static void show(Component parent, LauncherLanguage language) {
        // Accepts either a window or a component inside one as the dialog owner.
        Window owner = parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = new JDialog(owner, language.text("Черга завантажень","Download queue"));
        DefaultListModel<String> model = new DefaultListModel<>();
        JList<String> list = new JList<>(model);
        JButton pause = new JButton();
        // Rebuilds the list from scratch under the JOBS lock, so a concurrent begin cannot change
        // the list mid-iteration.
        Runnable refresh = () -> {
            model.clear();
            synchronized (JOBS) {
                if (JOBS.isEmpty()) model.addElement(language.text("Активних завантажень немає.","No downloads yet."));
                else for (Job job : JOBS) model.addElement(job.line(language));
            }
            pause.setText(paused ? language.text("Продовжити","Resume") : language.text("Призупинити","Pause"));
        };
        pause.addActionListener(ignored -> {
            synchronized (PAUSE) {
                // Toggled under PAUSE so a waiter cannot miss the notify. Pausing only sets the
                // flag, which workers see through pauseRequested.
                paused = !paused;
                if (!paused) PAUSE.notifyAll();
            }
            refresh.run();
        });
        // Polls the volatile job fields every 400 ms on the event thread; windowClosed stops it
        // once DISPOSE_ON_CLOSE disposes the dialog.
        Timer timer = new Timer(400, ignored -> refresh.run());
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { timer.stop(); }
        });
        dialog.add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(pause);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.setMinimumSize(new Dimension(410, 210));
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        refresh.run();
        timer.start();
        dialog.setVisible(true);
    }
}
