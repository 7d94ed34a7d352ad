package de.telvarel.bremen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level vals are initialized once, so every recomposition gets the same lambda instance. The
 * RowScope receiver lets this fill slots that compose inside a Row, such as Button content.
 */
internal val `lambda-1`: @Composable RowScope.() -> Unit =
    {
        Text("Bestätigen")
    }

internal val `lambda-2` =
    @Composable {
        Text("Teamname")
    }

internal val `lambda-3`: @Composable RowScope.() -> Unit =
    {
        Text("Teamname speichern")
    }

internal val `lambda-4` =
    @Composable {
        Text("Spielername")
    }

internal val `lambda-5` =
    @Composable {
        Text("E-Mail-Adresse")
    }

internal val `lambda-6`: @Composable RowScope.() -> Unit =
    {
        Text("Bild veröffentlichen")
    }

internal val `lambda-7`: @Composable RowScope.() -> Unit =
    {
        Text("Aus Kader entfernen")
    }

internal val `lambda-8`: @Composable RowScope.() -> Unit =
    {
        Text("Captain-Recht vergeben")
    }

/**
 * Same text as lambda-12 but a separate instance, so editing one leaves the other unchanged.
 */
internal val `lambda-9`: @Composable RowScope.() -> Unit =
    {
        Text("Entfernen")
    }

/**
 * lambda-13 and lambda-19 show the same text and are likewise independent.
 */
internal val `lambda-10`: @Composable RowScope.() -> Unit =
    {
        Text("Abbrechen")
    }

internal val `lambda-11` =
    @Composable {
        Text("Das veröffentlichte Bild wird aus dem Teamprofil entfernt.")
    }

internal val `lambda-12`: @Composable RowScope.() -> Unit =
    {
        Text("Entfernen")
    }

internal val `lambda-13`: @Composable RowScope.() -> Unit =
    {
        Text("Abbrechen")
    }

internal val `lambda-15` =
    @Composable {
        Text("Aus Kader entfernen?")
    }

internal val `lambda-16`: @Composable RowScope.() -> Unit =
    {
        Text("Captain")
    }

internal val `lambda-17`: @Composable RowScope.() -> Unit =
    {
        Text("Co-Captain")
    }

internal val `lambda-18` =
    @Composable {
        Text("Captain-Recht vergeben")
    }

internal val `lambda-19`: @Composable RowScope.() -> Unit =
    {
        Text("Abbrechen")
    }

internal val `lambda-20`: @Composable RowScope.() -> Unit =
    {
        Text("Heimspielort speichern")
    }

internal val `lambda-21` =
    @Composable {
        Text("E-Mail-Adresse")
    }

internal val `lambda-22`: @Composable RowScope.() -> Unit =
    {
        Text("Einladung senden")
    }

internal val `lambda-23` =
    @Composable {
        Text("Teamname")
    }

internal val `lambda-24`: @Composable RowScope.() -> Unit =
    {
        Text("Team anmelden")
    }

internal val `lambda-25`: @Composable RowScope.() -> Unit =
    {
        Text("Profil und Zugang löschen")
    }

internal val `lambda-26` =
    @Composable {
        Text("Mein Liganame")
    }

internal val `lambda-27`: @Composable RowScope.() -> Unit =
    {
        Text("Auswahl speichern")
    }

internal val `lambda-28`: @Composable RowScope.() -> Unit =
    {
        Text("Teamwechsel-Link erstellen")
    }

internal val `lambda-29`: @Composable RowScope.() -> Unit =
    {
        Text("Link teilen")
    }
