/*
 * Holds fixed German UI texts as ready-made composable lambdas, each emitting one Text. Those
 * typed RowScope.() -> Unit fit slots that give their content a row receiver, such as Material 3
 * button content. Those written as @Composable { } infer a plain @Composable () -> Unit and fit
 * receiver-less slots, such as a text field label or a dialog title. Because they are top-level
 * vals, each lambda is created once and the same instance is passed on every use.
 */
package de.telvarel.bremen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The body never uses the RowScope receiver; the receiver is there only so the type fits a
 * row-scoped slot.
 */
internal val confirmLabel: @Composable RowScope.() -> Unit =
    {
        Text("Bestätigen")
    }

internal val teamNameLabel =
    @Composable {
        Text("Teamname")
    }

internal val saveTeamNameLabel: @Composable RowScope.() -> Unit =
    {
        Text("Teamname speichern")
    }

internal val playerNameLabel =
    @Composable {
        Text("Spielername")
    }

internal val emailAddressLabel =
    @Composable {
        Text("E-Mail-Adresse")
    }

internal val publishImageLabel: @Composable RowScope.() -> Unit =
    {
        Text("Bild veröffentlichen")
    }

internal val removeFromRosterLabel: @Composable RowScope.() -> Unit =
    {
        Text("Aus Kader entfernen")
    }

internal val grantCaptainLabel: @Composable RowScope.() -> Unit =
    {
        Text("Captain-Recht vergeben")
    }

/**
 * Same text as removeImageLabel but a separate instance, so editing one leaves the other unchanged.
 */
internal val removeLabel: @Composable RowScope.() -> Unit =
    {
        Text("Entfernen")
    }

/**
 * cancelImageRemovalLabel and cancelGrantLabel show the same text and are likewise independent.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit =
    {
        Text("Abbrechen")
    }

/**
 * A full sentence of body text rather than a short label, in the receiver-less form.
 */
internal val removeImageText =
    @Composable {
        Text("Das veröffentlichte Bild wird aus dem Teamprofil entfernt.")
    }

internal val removeImageLabel: @Composable RowScope.() -> Unit =
    {
        Text("Entfernen")
    }

internal val cancelImageRemovalLabel: @Composable RowScope.() -> Unit =
    {
        Text("Abbrechen")
    }

internal val removeFromRosterTitle =
    @Composable {
        Text("Aus Kader entfernen?")
    }

internal val captainRoleLabel: @Composable RowScope.() -> Unit =
    {
        Text("Captain")
    }

internal val coCaptainRoleLabel: @Composable RowScope.() -> Unit =
    {
        Text("Co-Captain")
    }

/**
 * Same wording as grantCaptainLabel, but receiver-less, so the two cannot be swapped by type.
 */
internal val grantCaptainTitle =
    @Composable {
        Text("Captain-Recht vergeben")
    }

internal val cancelGrantLabel: @Composable RowScope.() -> Unit =
    {
        Text("Abbrechen")
    }

internal val saveHomeVenueLabel: @Composable RowScope.() -> Unit =
    {
        Text("Heimspielort speichern")
    }

/**
 * Same text as emailAddressLabel, kept as its own instance so either can change alone.
 */
internal val inviteEmailLabel =
    @Composable {
        Text("E-Mail-Adresse")
    }

internal val sendInvitationLabel: @Composable RowScope.() -> Unit =
    {
        Text("Einladung senden")
    }

/**
 * Repeats teamNameLabel's text as an independent instance.
 */
internal val registerTeamNameLabel =
    @Composable {
        Text("Teamname")
    }

internal val registerTeamLabel: @Composable RowScope.() -> Unit =
    {
        Text("Team anmelden")
    }

internal val deleteProfileLabel: @Composable RowScope.() -> Unit =
    {
        Text("Profil und Zugang löschen")
    }

internal val leagueNameLabel =
    @Composable {
        Text("Mein Liganame")
    }

internal val saveSelectionLabel: @Composable RowScope.() -> Unit =
    {
        Text("Auswahl speichern")
    }

internal val createTransferLinkLabel: @Composable RowScope.() -> Unit =
    {
        Text("Teamwechsel-Link erstellen")
    }

/**
 * Texts here are hard-coded literals rather than resources, so changing wording means editing the
 * string itself.
 */
internal val shareLinkLabel: @Composable RowScope.() -> Unit =
    {
        Text("Link teilen")
    }
