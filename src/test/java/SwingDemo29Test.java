/*
 * Drives the SwingDemo29 window end to end against a real database. Before each test, apri resets
 * the utenti table to two known rows, builds the window on the event thread and finds its table,
 * combo box and four text fields by their position in the component tree. Each test fills the form
 * through compila and presses a button by its label through clicca. It then compares the window's
 * table (righe) and form (maschera) with what sql reads back from the database. The component
 * fields are reassigned for every test, and chiudi disposes the frame so the next apri cannot pick
 * up a stale window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Test dei lavori di ../shared/jobs.md attraverso la finestra vera e il database pippo preparato da setup-db.sh
class SwingDemo29Test {
    /**
     * Every sql call connects here, so the database must be reachable at this address for any test
     * to run.
     */
    static final String URL = "jdbc:postgresql://localhost:5432/pippo";
    /**
     * Same three columns in the same order as the window's table, so database rows and table rows
     * compare directly as "id|nome|email" strings.
     */
    static final String UTENTI = "SELECT id, nome, email FROM utenti order by id";

    // MouseEvent inizializzata prima di aprire finestre: inizializzarla sul thread degli eventi
    // mentre il thread di X crea eventi del mouse puo' bloccare entrambi (attesa reciproca)
    static {
        try {
            Class.forName("java.awt.event.MouseEvent");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    JFrame frame;
    JTable table;
    /**
     * Bound by position: the first four text fields met in depth-first component order.
     */
    JTextField id, nome, email, pw;
    JComboBox<?> combo;

    @BeforeEach
    void apri() throws Exception {
        // Delete then insert gives every test the same two rows, mario first and anna second. Ids
        // come from the database, so tests compare against sql results rather than fixed numbers.
        sql("DELETE FROM utenti");
        sql("INSERT INTO utenti (nome, email, password) VALUES (?, ?, ?), (?, ?, ?)",
                "mario", "mario@example.it", "m1", "anna", "anna@posta.it", "a2");
        // Waits until the window is built, then keeps the last showing Frame. This relies on
        // chiudi having disposed the previous test's frame.
        SwingUtilities.invokeAndWait(() -> {
            new SwingDemo29();
            for (Frame f : Frame.getFrames())
                if (f.isShowing()) frame = (JFrame) f;
        });
        table = find(frame, JTable.class).get(0);
        combo = find(frame, JComboBox.class).get(0);
        List<JTextField> campi = find(frame, JTextField.class);
        id = campi.get(0); nome = campi.get(1); email = campi.get(2); pw = campi.get(3);
    }

    @AfterEach
    void chiudi() throws Exception {
        // Without this, frames from earlier tests would stay showing and apri could select one of
        // them.
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    void avvioCaricaTabellaECombo() throws Exception {
        assertEquals(sql(UTENTI), righe());
        // The combo is expected to hold a single-space entry first, then the type names from
        // tipoutente in id order.
        List<String> tipi = new ArrayList<>(List.of(" "));
        tipi.addAll(sql("SELECT nometipo FROM tipoutente order by id"));
        List<Object> voci = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) voci.add(combo.getItemAt(i));
        assertEquals(tipi, voci);
    }

    @Test
    void selezioneRigaRiempieMaschera() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            pw.setText("vecchia");
            // Row 1 is anna under "order by id"; clicking 2 pixels inside the cell's corner keeps
            // the point within the cell.
            Rectangle r = table.getCellRect(1, 1, true);
            for (int tipo : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                table.dispatchEvent(new MouseEvent(table, tipo, 0, InputEvent.BUTTON1_DOWN_MASK,
                        r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
        });
        // The form must show anna's database row, and the password field must be emptied even
        // though it held "vecchia".
        assertEquals(sql("SELECT id, nome, email FROM utenti WHERE nome = ?", "anna").get(0),
                id.getText() + "|" + nome.getText() + "|" + email.getText());
        assertEquals("", pw.getText());
    }

    @Test
    void pulisciMaschera() throws Exception {
        compila("x", "y", "z");
        clicca("Pulisci Maschera");
        assertEquals("||", maschera());
    }

    @Test
    void cancellaTuttoSvuotaSoloLoSchermo() throws Exception {
        compila("x", "y", "z");
        clicca("Cancella tutto");
        assertEquals(List.of(), righe());
        assertEquals("||", maschera());
        // The database still holds both rows, so this button only clears the screen.
        assertEquals(2, sql(UTENTI).size());
    }

    @Test
    void ricaricaRileggeDalDatabase() throws Exception {
        // Inserted behind the window's back, so only a reload from the database can show three
        // rows.
        sql("INSERT INTO utenti (nome, email, password) VALUES (?, ?, ?)", "luca", "luca@example.it", "l3");
        compila("x", "y", "z");
        clicca("Ricarica Tabella");
        assertEquals(3, righe().size());
        assertEquals(sql(UTENTI), righe());
        assertEquals("||", maschera());
    }

    @Test
    void aggiungiRecord() throws Exception {
        compila("luca", "luca@example.it", "l3");
        // clicca returns the dialog's message; the number after "sono:" is the reported count of
        // affected rows.
        assertEquals("Aggiunta record ESEGUITA sono:1", clicca("Aggiungi record"));
        assertEquals(List.of("luca@example.it"), sql("SELECT email FROM utenti WHERE nome = ?", "luca"));
        assertTrue(verifica("l3", sql("SELECT password FROM utenti WHERE nome = ?", "luca").get(0)));
        assertEquals(sql(UTENTI), righe());
        assertEquals("||", maschera());
    }

    @Test
    void modificaRecord() throws Exception {
        compila("mario", "mario@nuova.it", "nuova");
        assertEquals("Aggiornamento record ESEGUITO sono:1", clicca("Modifica record"));
        assertEquals(List.of("mario@nuova.it"), sql("SELECT email FROM utenti WHERE nome = ?", "mario"));
        assertTrue(verifica("nuova", sql("SELECT password FROM utenti WHERE nome = ?", "mario").get(0)));
        assertEquals(sql(UTENTI), righe());
        assertEquals("||", maschera());
    }

    @Test
    void modificaNomeAssenteNonCambiaNulla() throws Exception {
        List<String> prima = sql("SELECT nome, email, password FROM utenti order by id");
        compila("nessuno", "n@n.it", "n");
        // An update by a name that matches no row reports 0 and leaves all rows untouched.
        assertEquals("Aggiornamento record ESEGUITO sono:0", clicca("Modifica record"));
        assertEquals(prima, sql("SELECT nome, email, password FROM utenti order by id"));
    }

    @Test
    void cancellaRecord() throws Exception {
        compila("mario", "", "");
        assertEquals("Cancella record utenti ESEGUITA sono:1", clicca("Cancella record"));
        assertEquals(List.of(), sql("SELECT id FROM utenti WHERE nome = ?", "mario"));
        assertEquals(sql(UTENTI), righe());
        assertEquals("||", maschera());
    }

    @Test
    void ricercaPerNomeEPerEmail() throws Exception {
        // The search text comes from the name field: "ari" must find mario by part of his name,
        // and later "posta" must find anna by part of her email.
        compila("ari", "y", "z");
        // The label has two spaces, and clicca needs an exact match.
        clicca("Ricerca  record");
        assertEquals(sql("SELECT id, nome, email FROM utenti WHERE nome = ?", "mario"), righe());
        assertEquals("||", maschera());
        compila("posta", "", "");
        clicca("Ricerca  record");
        assertEquals(sql("SELECT id, nome, email FROM utenti WHERE nome = ?", "anna"), righe());
    }

    @Test
    void comboStampaIlTipoScelto() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // Selecting index 2 and then 0 must print only index 2's entry, so choosing the blank
            // first entry prints nothing.
            SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(2));
            SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(0));
        } finally {
            System.setOut(stdout);
        }
        assertEquals(combo.getItemAt(2) + System.lineSeparator(), out.toString());
    }

    // Clicca il pulsante sul thread degli eventi; se apre un messaggio lo legge, lo chiude e lo restituisce
    Object clicca(String testo) throws Exception {
        // Takes the first button whose label matches exactly; get() throws if there is none.
        AbstractButton b = (AbstractButton) find(frame, AbstractButton.class).stream()
                .filter(c -> testo.equals(((AbstractButton) c).getText())).findFirst().get();
        AtomicBoolean fatto = new AtomicBoolean();
        // invokeLater rather than invokeAndWait: a modal dialog keeps doClick from returning until
        // it closes, so this thread must stay free to close it. fatto turns true only once doClick
        // has returned.
        SwingUtilities.invokeLater(() -> { b.doClick(); fatto.set(true); });
        Object messaggio = null;
        // Every 20 ms, each showing JDialog has its option pane's message read and is then
        // disposed, which lets doClick return. With several dialogs, the last message wins; with
        // none, the result is null.
        while (!fatto.get()) {
            Thread.sleep(20);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) {
                    messaggio = find(w, JOptionPane.class).get(0).getMessage();
                    SwingUtilities.invokeAndWait(() -> w.dispose());
                }
        }
        return messaggio;
    }

    // La password salvata non e' il testo in chiaro ma "sale:hash" (Base64) di PBKDF2 del testo
    static boolean verifica(String testo, String salvata) throws Exception {
        // The part before ":" is the Base64 salt and the part after it is the Base64 hash.
        String[] parti = salvata.split(":");
        // The hash is rebuilt with 600000 iterations and a 256-bit key, so it matches only if the
        // window hashes with the same parameters.
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
                testo.toCharArray(), Base64.getDecoder().decode(parti[0]), 600000, 256)).getEncoded();
        // Passes only when there are exactly two parts and the bytes are identical.
        return parti.length == 2 && Arrays.equals(hash, Base64.getDecoder().decode(parti[1]));
    }

    void compila(String n, String e, String p) throws Exception {
        // Waits until the fields are set, so the following click sees the new text.
        SwingUtilities.invokeAndWait(() -> { nome.setText(n); email.setText(e); pw.setText(p); });
    }

    String maschera() {
        // An empty form gives "||", the value the tests expect after each clearing action.
        return nome.getText() + "|" + email.getText() + "|" + pw.getText();
    }

    List<String> righe() {
        List<String> r = new ArrayList<>();
        // Reads the first three columns of each row as the table shows them, joined by | in the
        // same shape as the sql results.
        for (int i = 0; i < table.getRowCount(); i++)
            r.add(table.getValueAt(i, 0) + "|" + table.getValueAt(i, 1) + "|" + table.getValueAt(i, 2));
        return r;
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> find(Container c, Class<T> tipo) {
        List<T> trovati = new ArrayList<>();
        for (Component figlio : c.getComponents()) {
            if (tipo.isInstance(figlio)) trovati.add((T) figlio);
            if (figlio instanceof Container) trovati.addAll(find((Container) figlio, tipo));
        }
        return trovati;
    }

    // Esegue una query con i valori come parametri; per una SELECT restituisce le righe con le colonne unite da |
    static List<String> sql(String query, String... valori) throws Exception {
        List<String> righe = new ArrayList<>();
        // Each call opens its own connection, and try-with-resources closes it together with the
        // statement.
        try (Connection conn = DriverManager.getConnection(URL, "postgres", "YOUR_DB_PASSWORD");
                PreparedStatement ps = conn.prepareStatement(query)) {
            // Values bind to the ? placeholders in order; JDBC indexes start at 1.
            for (int i = 0; i < valori.length; i++) ps.setString(i + 1, valori[i]);
            // execute returns true only for a result set, so DELETE, INSERT and UPDATE calls
            // return an empty list.
            if (ps.execute())
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        StringBuilder riga = new StringBuilder(rs.getString(1));
                        for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
                            riga.append("|").append(rs.getString(i));
                        righe.add(riga.toString());
                    }
                }
        }
        return righe;
    }
}
