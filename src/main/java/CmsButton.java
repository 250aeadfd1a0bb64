/*
 * Wires a button to a pairing-and-profile flow. The first click asks for a pairing code. After
 * that, each click fetches the profile on a background worker and shows the name and perk titles
 * in a read-only dialog. The button and its action share one CmsProfileClient, so a token obtained
 * once is reused until the client clears it. The button stays disabled while a request runs.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Component;
import java.net.URI;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/// CMS profile button with pairing and profile dialog handling.
final class CmsButton {
    private CmsButton() {}

    static void attach(Component owner, AbstractButton button, URI site, LauncherLanguage language) {
        CmsProfileClient client = new CmsProfileClient(site);
        // Index 0 labels the code prompt, 1 the profile name, 2 the perks heading and 3 the
        // failure message; any language without its own case gets the English set.
        String[] text = switch (language) {
            case PL -> new String[]{"Kod połączenia", "Profil", "Przywileje", "Nie udało się pobrać profilu"};
            case UK -> new String[]{"Код прив’язки", "Профіль", "Привілеї", "Не вдалося отримати профіль"};
            case DE -> new String[]{"Verknüpfungscode", "Profil", "Vorteile", "Profil nicht verfügbar"};
            case ES -> new String[]{"Código de vinculación", "Perfil", "Privilegios", "Perfil no disponible"};
            case PT -> new String[]{"Código de vinculação", "Perfil", "Benefícios", "Perfil indisponível"};
            case FR -> new String[]{"Code de liaison", "Profil", "Avantages", "Profil indisponible"};
            case KO -> new String[]{"연결 코드", "프로필", "혜택", "프로필을 불러올 수 없습니다"};
            case JA -> new String[]{"連携コード", "プロフィール", "特典", "プロフィールを取得できません"};
            case ZH -> new String[]{"绑定码", "个人资料", "特权", "无法获取个人资料"};
            default -> new String[]{"Pairing code", "Profile", "Perks", "Profile unavailable"};
        };
        button.setText("CMS · " + text[1]);
        button.addActionListener(ignored -> {
            // Already paired clients skip the prompt. A cancelled prompt yields null and ends the
            // click without a request, while an empty answer goes ahead and then fails the code
            // check in pair.
            String code = client.connected() ? null
                    : JOptionPane.showInputDialog(owner, text[0] + " · " + site.toASCIIString());
            if (!client.connected() && code == null) return;
            // Disabled until done() runs, so a second click cannot start an overlapping pair or
            // fetch on the same client.
            button.setEnabled(false);
            new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() throws Exception {
                    if (code != null) client.pair(code.strip());
                    JsonObject profile = JsonParser.parseString(client.profileJson()).getAsJsonObject();
                    // Produces a name line, a heading line, then one bullet per perk title. A
                    // profile lacking name or perks throws here and ends as the failure message.
                    StringBuilder out = new StringBuilder(text[1] + ": " + profile.get("name").getAsString() + "\n" + text[2] + ":");
                    for (JsonElement perk : profile.getAsJsonArray("perks"))
                        out.append("\n• ").append(perk.getAsJsonObject().get("title").getAsString());
                    return out.toString();
                }

                @Override
                protected void done() {
                    button.setEnabled(true);
                    try {
                        JTextArea area = new JTextArea(get(), 6, 28);
                        area.setEditable(false);
                        area.setLineWrap(true);
                        JOptionPane.showMessageDialog(owner, new JScrollPane(area), "Fantom CMS", JOptionPane.INFORMATION_MESSAGE);
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(owner, text[3]);
                    }
                }
            }.execute();
        });
    }
}
