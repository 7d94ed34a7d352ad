package de.telvarel.bremen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text-only composable lambdas used by the screens in MainActivity.
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Each value is built once, on first use of the object, and the same lambda instance is
     * returned on every read, so a slot gets an equal argument across recompositions. The RowScope
     * receiver matches Material3 Button content slots; changing it breaks those call sites.
     */
    val `lambda$1400922492`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Team verwalten")
    }
    val `lambda$923875543`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Aktualisieren")
    }
    /**
     * Same text as the property above but a separate instance, so editing one label leaves the
     * other caller's text unchanged.
     */
    val `lambda$1282847333`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Aktualisieren")
    }
    val `lambda$1526384196`: @Composable (RowScope.() -> Unit) = {
        Text(text = "WhatsApp-Gruppe")
    }
    /**
     * The receiverless type fits slots such as a TextField label or AlertDialog title, where a
     * RowScope lambda would not compile.
     */
    val `lambda$715311059`: @Composable (() -> Unit) = {
        Text(text = "Gegner")
    }
    val `lambda$719614221`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Partie eintragen")
    }
    val `lambda$1500741923`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Ergebnis einreichen")
    }
    val `lambda$971982203`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Ergebnis einreichen")
    }
    val `lambda$_166506242`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Erneut laden")
    }
    val `lambda$837162749`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Einreichung erneut versuchen")
    }
    val `lambda$727428669`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Erneut laden")
    }
    val `lambda$871838364`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Kader aktualisieren")
    }
    /**
     * The ColumnScope receiver means only column-scoped content slots, such as a Card body, accept
     * this.
     */
    val `lambda$722990810`: @Composable (ColumnScope.() -> Unit) = {
        Text(text = "Noch keine Partien vorhanden.")
    }
    val `lambda$_148640607`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Zugang wechseln")
    }
    /**
     * Dialog title for the RowScope button label above; keep the two texts in step when renaming.
     */
    val `lambda$_1009927174`: @Composable (() -> Unit) = {
        Text(text = "Zugang wechseln?")
    }
    val `lambda$825915673`: @Composable (() -> Unit) = {
        Text(text = "Danach kannst du dich mit der E-Mail-Adresse und dem Passwort eines anderen Kontos anmelden.")
    }
    val `lambda$_1744526627`: @Composable (() -> Unit) = {
        Text(text = "E-Mail-Adresse")
    }
    val `lambda$927975864`: @Composable (() -> Unit) = {
        Text(text = "Serveradresse")
    }
    val `lambda$_1648614761`: @Composable (() -> Unit) = {
        Text(text = "Website-Passwort")
    }
    val `lambda$_1314517100`: @Composable (() -> Unit) = {
        Text(text = "Passwort")
    }
    val `lambda$_135107806`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Verwerfen")
    }
    val `lambda$_1478478550`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Endgültig löschen")
    }
    val `lambda$_348649789`: @Composable (() -> Unit) = {
        Text(text = "Profil endgültig löschen?")
    }
    val `lambda$509340567`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Anmelden")
    }
    /**
     * Three identical "Abbrechen" properties exist, so change the one the screen actually
     * references.
     */
    val `lambda$_758389408`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Abbrechen")
    }
    val `lambda$_771922209`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Abbrechen")
    }
    val `lambda$_89184536`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Abbrechen")
    }
    val `lambda$_1766140698`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Weiteres Doppel hinzufügen")
    }
    val `lambda$_872205787`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Ergebnis beanstanden")
    }
    val `lambda$_1301367458`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Eingabe bearbeiten")
    }
    val `lambda$_890649878`: @Composable (() -> Unit) = {
        Text(text = "Dein Team")
    }
    val `lambda$2077267687`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Ergebnis bestätigen")
    }
    val `lambda$691787687`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Tastatur schließen")
    }
    val `lambda$169306703`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Letztes Doppel entfernen")
    }
    val `lambda$671041249`: @Composable (() -> Unit) = {
        Text(text = "Grund der Beanstandung")
    }
}
