/*
 * A small flag for each launcher language, painted with plain shapes so no image files are needed.
 * Striped flags list their stripes top to bottom (or left to right); repeating a colour makes its
 * stripe wider, as Spain's middle band and Portugal's red field.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.stream.IntStream;

import javax.swing.Icon;

/// 20x14 flag icon drawn in code for a LauncherLanguage.
record LanguageFlag(LauncherLanguage language) implements Icon {
    private static final int WIDTH = 20, HEIGHT = 14;

    @Override
    public void paintIcon(Component component, Graphics source, int x, int y) {
        var graphics = (Graphics2D) source.create();
        Hub.smooth(graphics);
        graphics.translate(x, y);
        switch (language) {
            case UK -> stripes(graphics, true, 0x0057B7, 0xFFD700);
            case PL -> stripes(graphics, true, 0xFFFFFF, 0xDC143C);
            case DE -> stripes(graphics, true, 0x000000, 0xDD0000, 0xFFCE00);
            case ES -> stripes(graphics, true, 0xAA151B, 0xF1BF00, 0xF1BF00, 0xAA151B);
            case PT -> stripes(graphics, false, 0x006600, 0x006600, 0xFF0000, 0xFF0000, 0xFF0000);
            case FR -> stripes(graphics, false, 0x0055A4, 0xFFFFFF, 0xEF4135);
            case KO -> {
                stripes(graphics, true, 0xFFFFFF);
                graphics.setColor(new Color(0xCD2E3A));
                graphics.fillArc(6, 3, 8, 8, 0, 180);
                graphics.setColor(new Color(0x0047A0));
                graphics.fillArc(6, 3, 8, 8, 180, 180);
            }
            case JA -> {
                stripes(graphics, true, 0xFFFFFF);
                graphics.setColor(new Color(0xBC002D));
                graphics.fillOval(6, 3, 8, 8);
            }
            case ZH -> {
                stripes(graphics, true, 0xEE1C25);
                graphics.setColor(new Color(0xFFFF00));
                graphics.fillPolygon(new int[] {5, 6, 9, 7, 8, 5, 2, 3, 1, 4}, new int[] {1, 4, 4, 6, 9, 7, 9, 6, 4, 4}, 10);
            }
            case EN -> {
                // Thirteen stripes starting with red, and the blue canton over the top seven.
                stripes(graphics, true, IntStream.range(0, 13).map(i -> i % 2 == 0 ? 0xB22234 : 0xFFFFFF).toArray());
                graphics.setColor(new Color(0x3C3B6E));
                graphics.fillRect(0, 0, 8, 7);
            }
        }
        graphics.setColor(Color.GRAY);
        graphics.drawRect(0, 0, WIDTH - 1, HEIGHT - 1);
        graphics.dispose();
    }

    private static void stripes(Graphics2D graphics, boolean horizontal, int... colors) {
        int length = horizontal ? HEIGHT : WIDTH;
        for (int i = 0; i < colors.length; i++) {
            int from = i * length / colors.length, to = (i + 1) * length / colors.length;
            graphics.setColor(new Color(colors[i]));
            if (horizontal) graphics.fillRect(0, from, WIDTH, to - from);
            else graphics.fillRect(from, 0, to - from, HEIGHT);
        }
    }

    @Override
    public int getIconWidth() { return WIDTH; }

    @Override
    public int getIconHeight() { return HEIGHT; }
}
