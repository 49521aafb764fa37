import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class SwingDemo29 {
    SwingDemo29() {

    // Creiamo una nuova istanza di JFrame
    JFrame jfrm = new JFrame("Una semplice swing application");
    // impostiamo la dimensione
    jfrm.setSize(800, 900);
    // impostiamo la posizione di partenza
    jfrm.setLocation(50, 50);
    jfrm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // NOn ho i margini del frame
    jfrm.setLayout(null);
    // Coloro il Frame
    jfrm.getContentPane().setBackground(Color.BLUE);

    String url = "jdbc:postgresql://localhost:5432/pippo";
    String user = "postgres";
    String password = "YOUR_DB_PASSWORD";

    // Una matrice con una sola riga di tre colonne
    Object[][] data = {{"0", "0", "0"}};

    // I nomi delle colonne
    String[] columns = {"Id", "Nome", "Email"};
    // Definizione del modello della tabella
    DefaultTableModel model = new DefaultTableModel(data, columns);
    JTable table = new JTable(model);
    String sql = "SELECT id, nome, email FROM utenti order by id;";

    aggtab(table,sql);

    // Aggiungere un JTextField per l'inserimento di dati
    JTextField inputField = new JTextField(20);
    inputField.setSize(200, 30);
    inputField.setLocation(50, 460);

     // Aggiungere un JTextField per l'inserimento di dati
     JTextField nometxt = new JTextField(20);
     nometxt.setSize(200, 30);
     nometxt.setLocation(0, 60);
    
     // Aggiungere un JTextField per l'inserimento di dati
     JTextField emailText = new JTextField(20);
     emailText.setSize(200, 30);
     emailText.setLocation(0, 110);
 
     // Aggiungere un JTextField per l'inserimento di dati
     JTextField passwordText = new JTextField(20);
     passwordText.setSize(200, 30);
     passwordText.setLocation(0, 160);
    // Creazione di un nuovo JPanel
    JPanel panel = new JPanel();

    panel.setSize(400, 250);
    panel.setLocation(50, 500);
    panel.setBackground(Color.YELLOW);

    // Creazione di una label
    JLabel label = new JLabel("Questo è un pannello!");
    label.setSize(200, 30);
    label.setLocation(0, 10);
    // Non uso layout quindi nessun componente verrà impostato
    panel.setLayout(null);

    // Definisco un elenco di stringhe per la combo
    String[] tipiUtente = {" "};
    // Crea un JComboBox con l'elenco degli oggetti
    JComboBox<String> combo = new JComboBox<>(tipiUtente);

    combo.setSize(200, 30);
    combo.setLocation(0, 200);

     // Vai a popolare la combo
     aggcombo(combo,"");

    combo.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {

            if (combo.getSelectedIndex()>0) {
                // Ottieni gli elementi selezionati
                String selectedItem = (String) combo.getSelectedItem();
                System.out.println(selectedItem);
            }   
            
         }
     });
  
    panel.add(label);
    panel.add(nometxt);
    panel.add(emailText);
    panel.add(passwordText);
    panel.add(combo);

    table.addMouseListener(new MouseListener() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Ottieni l'indice della riga su cui è stato fatto clic
            int row = table.getSelectedRow();
            if (row != -1) {
                // Recupera i dati dalla riga selezionata
                inputField.setText(String.valueOf(table.getValueAt(row, 0)));
                nometxt.setText(String.valueOf(table.getValueAt(row, 1)));
                emailText.setText(String.valueOf(table.getValueAt(row, 2)));
                passwordText.setText("");
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // TODO Implementa questo metodo se necessario
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // TODO Implementa questo metodo se necessario
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // TODO Implementa questo metodo se necessario
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // TODO Implementa questo metodo se necessario
        }
    });

    // Aggiungere la tabella ad un JScrollPane
    JScrollPane scrollPane = new JScrollPane(table);
    scrollPane.setSize(400, 400);
    scrollPane.setLocation(50, 50);

    JButton pulisci = new JButton("Pulisci Maschera");
    pulisci.setSize(200, 30);
    pulisci.setLocation(500, 50);

    pulisci.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e){
            nometxt.setText("");
            emailText.setText("");
            passwordText.setText("");
            
        }
    });

    JButton cancella = new JButton("Cancella tutto");
    cancella.setSize(200, 30);
    cancella.setLocation(500, 170);

    cancella.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e){
            // Svuota la tabella e i campi della maschera
            ((DefaultTableModel) table.getModel()).setRowCount(0);

            nometxt.setText("");
            emailText.setText("");
            passwordText.setText("");
            
        }
    });

    JButton reload = new JButton("Ricarica Tabella");
    reload.setSize(200, 30);
    reload.setLocation(500, 210);

    reload.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e){
                    nometxt.setText("");
                    emailText.setText("");
                    passwordText.setText("");

                    aggtab(table,"SELECT id,nome, email FROM utenti order by id;");

            
        }
    });


    // Creazione di un JButton
    JButton insert = new JButton("Aggiungi record");
    insert.setSize(200, 30);
    insert.setLocation(500, 260);
    
    insert.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){

                String sql = "INSERT INTO utenti (nome, email, password) VALUES (?, ?, ?);";
 
		
                try (Connection conn = DriverManager.getConnection(url, user, password);
                    PreparedStatement pstmt = conn.prepareStatement(sql);) {
                    
                    // set the corresponding param
                    pstmt.setString(1, nometxt.getText());
                    pstmt.setString(2,emailText.getText());
                    pstmt.setString(3, hashPassword(passwordText.getText()));
                    // execute the insert statement
                    int affetedRows = pstmt.executeUpdate();

                    JOptionPane.showMessageDialog(null,"Aggiunta record ESEGUITA sono:" + affetedRows);
                    nometxt.setText("");
                    emailText.setText("");
                    passwordText.setText("");

                    aggtab(table,"SELECT id,nome, email FROM utenti order by id;");

                } catch (SQLException k) {
                        k.printStackTrace();
                }
            
            }
    });

    // Creazione di un JButton
    JButton update = new JButton("Modifica record");
    update.setSize(200, 30);
    update.setLocation(500, 310);

    update.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){

            String sql = "UPDATE utenti SET email = ?, password = ? WHERE nome = ?;";

            try (Connection conn = DriverManager.getConnection(url, user, password);
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
                 
                // set the corresponding param
                pstmt.setString(1,emailText.getText());
                pstmt.setString(2, hashPassword(passwordText.getText()));
                pstmt.setString(3, nometxt.getText());

                // execute the update statement
                int affetedRows = pstmt.executeUpdate();
                
                JOptionPane.showMessageDialog(null,"Aggiornamento record ESEGUITO sono:" + affetedRows);

                nometxt.setText("");
                emailText.setText("");
                passwordText.setText("");

                aggtab(table,"SELECT id,nome, email, password, tipoutente FROM utenti order by id;");

            } catch (Exception r) {
                    r.printStackTrace();
            }
        
        }

    });

    // Creazione di un JButton
    JButton delete = new JButton("Cancella record");
    delete.setSize(200, 30);
    delete.setLocation(500, 360);
    delete.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
            String sql = "DELETE FROM utenti WHERE nome = ?";
 
            try (Connection conn = DriverManager.getConnection(url, user, password);
                PreparedStatement pstmt = conn.prepareStatement(sql);) {
                
                // set the corresponding param
                pstmt.setString(1, nometxt.getText());
                
                // execute the delete statement
                int affetedRows = pstmt.executeUpdate();
                JOptionPane.showMessageDialog(null,"Cancella record utenti ESEGUITA sono:" + affetedRows);
                
                nometxt.setText("");
                emailText.setText("");
                passwordText.setText("");

                aggtab(table,"SELECT id,nome, email FROM utenti order by id;");
                
            } catch (SQLException r) {
                    r.printStackTrace();
            }
        
        }
    });


    // Creazione di un JButton
    JButton ricerca = new JButton("Ricerca  record");
    ricerca.setSize(200, 30);
    ricerca.setLocation(500, 420);
    ricerca.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e){

            // Il testo cercato viene passato come parametro della query
            String testo = "%" + nometxt.getText() + "%";
            String sql = "SELECT id, nome, email FROM utenti where nome like ? or email like ?  order by id;";
            nometxt.setText("");
            emailText.setText("");
            passwordText.setText("");
                
            aggtab(table,sql,new String[] { testo, testo });
            
                
        }
    });
        
    
    // aggiunge lo JScrollPane con la tabella
    jfrm.add(scrollPane);
    // aggunge il campo di testo per la ricerca
    jfrm.add(inputField);
    // aggiunge il button più 
    jfrm.add(pulisci);
    jfrm.add(cancella);
    jfrm.add(reload);
    jfrm.add(insert);
    jfrm.add(update);
    jfrm.add(delete);
    jfrm.add(ricerca);
    // aggiunge il pannello al JFrame
    jfrm.add(panel);

    
    // Si mostra il framem
    jfrm.setVisible(true);


 }

 // Hash della password da salvare al posto del testo in chiaro: PBKDF2 con un sale casuale,
 // salvati insieme come "sale:hash" in Base64
 static String hashPassword(String testo) {
     try {
         byte[] sale = new byte[16];
         new SecureRandom().nextBytes(sale);
         byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                 .generateSecret(new PBEKeySpec(testo.toCharArray(), sale, 600000, 256)).getEncoded();
         return Base64.getEncoder().encodeToString(sale) + ":" + Base64.getEncoder().encodeToString(hash);
     } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
     }
 }

 public void aggtab(JTable table, String sql1) {
     aggtab(table, sql1, new String[0]);
 }

 private void aggtab(JTable table, String sql1, String[] params) {
     // Rimuovere tutte le righe attuali della tabella
     ((DefaultTableModel) table.getModel()).setRowCount(0);

     String url = "jdbc:postgresql://localhost:5432/pippo";
     String user = "postgres";
     String password = "YOUR_DB_PASSWORD";


     int n1 = 0;

     // Creazione delle informazioni per leggere i dati dal database
     try (Connection conn = DriverManager.getConnection(url, user, password);
             PreparedStatement pstmt = conn.prepareStatement(sql1);) {

         for (int i = 0; i < params.length; i++) {
             pstmt.setString(i + 1, params[i]);
         }

         try (ResultSet rs = pstmt.executeQuery();) {
             // Riempiamo la jTable leggendo dal database
             while (rs.next()) {
                 ((DefaultTableModel) table.getModel()).addRow(
                         new Object[] { rs.getString("id"), rs.getString("nome"), rs.getString("email")});
                 n1++;
             }
         }

         System.out.println("Record :" + n1);
     } catch (SQLException e) {
         System.err.println("Errore durante la lettura dal database: " + e.getMessage());
         e.printStackTrace();
     }

 }

 public void aggcombo(JComboBox<String> combo, String sql1) {

     String url = "jdbc:postgresql://localhost:5432/pippo";
     String user = "postgres";
     String password = "YOUR_DB_PASSWORD";

     int n1 = 0;

     String sql = "SELECT id, nometipo FROM tipoutente order by id";

     // Creazione delle informazioni per leggere i dati dal database
     try (Connection conn = DriverManager.getConnection(url, user, password);
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery();) {

         // Riempiamo la combo leggendo dal database
         while (rs.next()) {
             combo.addItem(rs.getString("nometipo"));
             n1++;
         }

         System.out.println("Record :" + n1);
     } catch (SQLException e) {
         System.err.println("Errore durante la lettura dal database: " + e.getMessage());
         e.printStackTrace();
     }

 }

 public static void main(String args[]) {
    // Creiamo in modo asincrono un frame
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            new SwingDemo29();
        }
    });
 }
}
