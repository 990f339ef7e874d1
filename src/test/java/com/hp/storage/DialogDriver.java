package com.hp.storage;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Test helper that plays the user at the connection dialog: it runs a program's main, and when
 * the dialog opens it prints what the host field holds, types the answers in and presses OK, or
 * presses Cancel.
 * <br>Usage: DialogDriver &lt;main class&gt; cancel|&lt;ip&gt;,&lt;port&gt;,&lt;namespace&gt;,&lt;user&gt;,&lt;pass&gt; [program arguments]
 */
public class DialogDriver
{
    private static final String[] FIELDS = { "ip", "port", "namespace", "user", "pass" };

    public static void main(String[] args) throws Exception
    {
        String answer = args[1];
        // The toolkit starts here, before the program does, and the answer comes on the event
        // thread once the dialog has opened.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog)
                SwingUtilities.invokeLater(() -> answer((JDialog) e.getSource(), answer));
        }, AWTEvent.WINDOW_EVENT_MASK);
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
    }

    private static void answer(JDialog d, String answer)
    {
        System.out.println("Dialog host field: [" + ((JTextField) find(d, "ip")).getText() + "]");
        String button = UIManager.getString("OptionPane.cancelButtonText");
        if (!answer.equals("cancel"))
        {
            String[] values = answer.split(",");
            for (int i = 0; i < FIELDS.length; i++)
                ((JTextField) find(d, FIELDS[i])).setText(values[i]);
            button = UIManager.getString("OptionPane.okButtonText");
        }
        ((AbstractButton) find(d, button)).doClick();
    }

    /** The component of that name, or the button of that text. */
    private static Component find(Container c, String name)
    {
        for (Component child : c.getComponents())
        {
            if (name.equals(child.getName())
                    || (child instanceof AbstractButton && name.equals(((AbstractButton) child).getText())))
                return child;
            if (child instanceof Container)
            {
                Component found = find((Container) child, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
