/*
 * Defines the four navigation destinations, each pairing a German label with a drawable resource
 * id.
 */
package de.telvarel.bremen

import androidx.annotation.DrawableRes

enum class LigaDestination(val label: String, @param:DrawableRes val icon: Int) {
    OVERVIEW("Übersicht", R.drawable.ic_liga_home),
    LEAGUE("Liga", R.drawable.ic_liga_table),
    AVATAR("Avatar", R.drawable.ic_liga_avatar),
    SETTINGS("Einstellungen", R.drawable.ic_liga_settings)
}
