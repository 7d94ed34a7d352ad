/*
 * Holds the app's German button, label and message texts as composable lambdas in one object, so
 * screens can pass them into slot parameters instead of writing the lambda inline. Each value is
 * created once, when the object is first used, and every later read returns that same instance.
 * The receiver type of each lambda decides which slots accept it.
 */
package de.telvarel.bremen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text-only composable lambdas used by the screens in MainActivity.
internal object ComposableSingletonsMainActivity {
    /**
     * The RowScope receiver matches Material3 button content slots, which lay out their children
     * in a row; most entries here use it.
     */
    val manageTeam: @Composable (RowScope.() -> Unit) = {
        Text(text = "Team verwalten")
    }
    val refresh: @Composable (RowScope.() -> Unit) = {
        Text(text = "Aktualisieren")
    }
    /**
     * Same text as refresh but a separate instance, so either button's wording can change without
     * affecting the other.
     */
    val refreshOther: @Composable (RowScope.() -> Unit) = {
        Text(text = "Aktualisieren")
    }
    val whatsAppGroup: @Composable (RowScope.() -> Unit) = {
        Text(text = "WhatsApp-Gruppe")
    }
    /**
     * Takes no receiver scope, so it can be passed wherever a plain composable lambda is expected,
     * unlike the RowScope entries.
     */
    val opponentSide: @Composable (() -> Unit) = {
        Text(text = "Gegner")
    }
    val enterFixture: @Composable (RowScope.() -> Unit) = {
        Text(text = "Partie eintragen")
    }
    val submitPairing: @Composable (RowScope.() -> Unit) = {
        Text(text = "Ergebnis einreichen")
    }
    /**
     * Same text as submitPairing, kept separate for the same reason as the other duplicate pairs.
     */
    val submitSelection: @Composable (RowScope.() -> Unit) = {
        Text(text = "Ergebnis einreichen")
    }
    val reload: @Composable (RowScope.() -> Unit) = {
        Text(text = "Erneut laden")
    }
    val retrySubmission: @Composable (RowScope.() -> Unit) = {
        Text(text = "Einreichung erneut versuchen")
    }
    /**
     * Duplicates the text of reload as its own instance, so each use can be reworded alone.
     */
    val reloadOther: @Composable (RowScope.() -> Unit) = {
        Text(text = "Erneut laden")
    }
    val refreshRoster: @Composable (RowScope.() -> Unit) = {
        Text(text = "Kader aktualisieren")
    }
    /**
     * This is the only entry with a ColumnScope receiver, so it fits content slots that stack
     * children vertically.
     */
    val noFixtures: @Composable (ColumnScope.() -> Unit) = {
        Text(text = "Noch keine Partien vorhanden.")
    }
    val switchAccount: @Composable (RowScope.() -> Unit) = {
        Text(text = "Zugang wechseln")
    }
    val switchAccountTitle: @Composable (() -> Unit) = {
        Text(text = "Zugang wechseln?")
    }
    /**
     * This long sentence relies on Text wrapping lines by default when the dialog body is narrower
     * than the sentence.
     */
    val switchAccountText: @Composable (() -> Unit) = {
        Text(text = "Danach kannst du dich mit der E-Mail-Adresse und dem Passwort eines anderen Kontos anmelden.")
    }
    /**
     * The field labels from here to passwordLabel take no receiver, as a text field's label slot
     * expects.
     */
    val emailLabel: @Composable (() -> Unit) = {
        Text(text = "E-Mail-Adresse")
    }
    val serverLabel: @Composable (() -> Unit) = {
        Text(text = "Serveradresse")
    }
    val websitePasswordLabel: @Composable (() -> Unit) = {
        Text(text = "Website-Passwort")
    }
    val passwordLabel: @Composable (() -> Unit) = {
        Text(text = "Passwort")
    }
    val discard: @Composable (RowScope.() -> Unit) = {
        Text(text = "Verwerfen")
    }
    val deleteForGood: @Composable (RowScope.() -> Unit) = {
        Text(text = "Endgültig löschen")
    }
    val deleteTitle: @Composable (() -> Unit) = {
        Text(text = "Profil endgültig löschen?")
    }
    val signIn: @Composable (RowScope.() -> Unit) = {
        Text(text = "Anmelden")
    }
    /**
     * One "Abbrechen" each for the switch dialog, the delete dialog and the result form, so each
     * can change alone.
     */
    val cancelSwitch: @Composable (RowScope.() -> Unit) = {
        Text(text = "Abbrechen")
    }
    val cancelDelete: @Composable (RowScope.() -> Unit) = {
        Text(text = "Abbrechen")
    }
    val cancelResult: @Composable (RowScope.() -> Unit) = {
        Text(text = "Abbrechen")
    }
    val addDouble: @Composable (RowScope.() -> Unit) = {
        Text(text = "Weiteres Doppel hinzufügen")
    }
    val dispute: @Composable (RowScope.() -> Unit) = {
        Text(text = "Ergebnis beanstanden")
    }
    val editInput: @Composable (RowScope.() -> Unit) = {
        Text(text = "Eingabe bearbeiten")
    }
    val ownTeamSide: @Composable (() -> Unit) = {
        Text(text = "Dein Team")
    }
    val confirm: @Composable (RowScope.() -> Unit) = {
        Text(text = "Ergebnis bestätigen")
    }
    val closeKeyboard: @Composable (RowScope.() -> Unit) = {
        Text(text = "Tastatur schließen")
    }
    val removeLastDouble: @Composable (RowScope.() -> Unit) = {
        Text(text = "Letztes Doppel entfernen")
    }
    /**
     * Like the field labels above, it has no receiver, so it fits a label slot rather than button
     * content.
     */
    val disputeReason: @Composable (() -> Unit) = {
        Text(text = "Grund der Beanstandung")
    }
}
