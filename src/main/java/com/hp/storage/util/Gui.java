package com.hp.storage.util;

import java.awt.GridLayout;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A dialog that asks for the connection to a CIM server: host, port, namespace, user
 * and password.  The answers come back as Properties under the keys ip, port,
 * namespace, user and pass; a cancelled dialog gives empty Properties, so that the
 * caller keeps its defaults.  Each field is named after its key.
 */
public class Gui
{
    /*****************************************************************************
     * getUserInput
     * Opens the dialog with an empty host field.
     *
     * @return the answers, or empty Properties when cancelled
     ******************************************************************************/
    public Properties getUserInput()
    {
        return getUserInput("");
    }

    /*****************************************************************************
     * getUserInput(host)
     * Opens the dialog with the host field filled in.
     *
     * @param host the host to show in the dialog
     * @return the answers, or empty Properties when cancelled
     ******************************************************************************/
    public Properties getUserInput(String host)
    {
        String[] keys   = { "ip", "port", "namespace", "user", "pass" };
        String[] labels = { "Host", "Port", "Namespace", "User", "Password" };
        String[] values = { host, "5988", "root", "", "" };

        JPanel panel = new JPanel(new GridLayout(keys.length, 2, 4, 4));
        JTextField[] fields = new JTextField[keys.length];
        for (int i = 0; i < keys.length; i++)
        {
            fields[i] = keys[i].equals("pass") ? new JPasswordField(20) : new JTextField(values[i], 20);
            fields[i].setName(keys[i]);
            panel.add(new JLabel(labels[i]));
            panel.add(fields[i]);
        }

        Properties p = new Properties();
        int answer = JOptionPane.showConfirmDialog(null, panel, "CIM Server",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer == JOptionPane.OK_OPTION)
        {
            for (int i = 0; i < keys.length; i++)
                p.setProperty(keys[i], fields[i].getText().trim());
        }
        return p;
    }
}
