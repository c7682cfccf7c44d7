/*
 * Runs as a standalone entry point when the jar is executed directly, showing an informational
 * Swing dialog instead of starting anything. main calls getVersion once and uses the result in
 * both the version label and the dialog title. It then builds a white panel with a logo-and-title
 * header and an HTML body whose links open in the system browser. Any exception thrown while
 * building or showing the dialog is printed and reported in an error dialog.
 */
package org.veldenex.coretuff.Launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;

public class CoreTuffLauncher {

    /**
     * Scans paper-plugin.yml line by line instead of parsing it as YAML, and returns the value
     * after the first line whose trimmed text starts with "version:". Because lines are trimmed
     * first, an indented "version:" key would also match. A missing resource, a read error or an
     * absent key all fall through to "Unknown".
     */
    public static String getVersion() {
        try (InputStream is = CoreTuffLauncher.class.getClassLoader().getResourceAsStream("paper-plugin.yml")) {
            if (is == null) return "Unknown";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("version:")) {
                    // The split limit of 2 keeps colons inside the value. For example, "version:
                    // 1.0:beta" splits into "version" and " 1.0:beta", and the method returns
                    // "1.0:beta".
                    return line.split(":", 2)[1].trim();
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return "Unknown";
    }

    public static void main(String[] args) {
        try {
            // The look and feel is set before any component is created, so every widget below uses
            // the system style.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            String version = getVersion();

            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout(10, 10));
            panel.setBorder(new EmptyBorder(15, 15, 15, 15));
            panel.setBackground(Color.WHITE);

            // Header
            JPanel topPanel = new JPanel(new BorderLayout(10, 0));
            // A transparent header lets the white background of the outer panel show through.
            topPanel.setOpaque(false);

            JLabel logo = new JLabel();
            try {
                URL url = CoreTuffLauncher.class.getClassLoader().getResource("logo.png");

                // Without a logo resource the label stays empty, and the header still shows the
                // title and version.
                if (url != null) {
                    ImageIcon icon = new ImageIcon(url);
                    // The image is scaled to 48 by 48 pixels so it fits beside the two-line title
                    // block.
                    Image scaled = icon.getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH);
                    logo.setIcon(new ImageIcon(scaled));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            JLabel title = new JLabel("CoreTuff");
            title.setFont(new Font("Segoe UI", Font.BOLD, 18));

            JLabel versionLabel = new JLabel("v" + version);
            versionLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            versionLabel.setForeground(Color.GRAY);

            JPanel titlePanel = new JPanel();
            titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
            titlePanel.setOpaque(false);
            titlePanel.add(title);
            titlePanel.add(versionLabel);

            topPanel.add(logo, BorderLayout.WEST);
            topPanel.add(titlePanel, BorderLayout.CENTER);

            // Content
            JEditorPane content = new JEditorPane();
            content.setContentType("text/html");
            content.setEditable(false);
            // Making the pane non-opaque keeps its default background from covering the white
            // panel.
            content.setOpaque(false);
            content.setText("""
                    <html>
                    <body style='font-family:Segoe UI; font-size:12px;'>
                    
                         CoreTuff is a Minecraft plugin.<br>
                         LAMO Place this jar in your server's <b>plugins</b> folder XD.<br>
                        <br>
                        You cannot run this file directly, I swear on God.<br><br>
                    
                        Built by <b>Brightforge Labs</b> with ❤<br><br>
                    
                        <a href='https://www.brightforge.example/'>Website</a><br>
                        <a href='https://discord.gg/invite-code'>Discord Server</a>
                    
                    </body>
                    </html>
                """);

            content.addHyperlinkListener(e -> {
                // Only clicks (ACTIVATED) open a link; hover enter and exit events are ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        // On platforms without Desktop support, clicking a link does nothing.
                        if (Desktop.isDesktopSupported()) {
                            Desktop.getDesktop().browse(new URI(e.getURL().toString()));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            panel.add(topPanel, BorderLayout.NORTH);
            panel.add(content, BorderLayout.CENTER);

            // The modal dialog blocks until it is closed, after which main returns.
            JOptionPane.showMessageDialog(
                    null,
                    panel,
                    "CoreTuff v" + version,
                    JOptionPane.PLAIN_MESSAGE
            );

        } catch (Exception e) {
            e.printStackTrace();

            // The error dialog shows only the exception's toString; the full stack trace goes to
            // standard error just above.
            JOptionPane.showMessageDialog(
                    null,
                    e.toString(),
                    "CoreTuff Launcher Error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }
}
