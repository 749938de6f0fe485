package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp

/**
 * ComposableSingletons$NavigationMapScreenKt
 */
internal object ComposableSingletonsNavigationMapScreen {
    /**
     * Each value is a RowScope content block that captures no state, so one shared instance serves
     * every call, and its icon, spacer and text lay out left to right.
     */
    internal val `lambda$-300624288`: @Composable @UiComposable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.size(20.dp),
            imageVector = Icons.Default.ArrowBack,
            contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Mis entregas",
            style = LocalTextStyle.current.navigationMapTextStyle())
    }
    /**
     * maxLines = 1 keeps this label on a single line next to its 19 dp icon.
     */
    internal val `lambda$1031583369`: @Composable @UiComposable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.size(19.dp),
            imageVector = Icons.Default.Tune,
            contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text(
            text = "Opciones",
            maxLines = 1,
            style = LocalTextStyle.current.navigationMapTextStyle())
    }
    internal val `lambda$220052803`: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Registrar entrega y cobro") }
    internal val `lambda$-1539718534`: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Empezar ruta") }
    /**
     * maxLines = 2 lets this label wrap once and cuts off any further wrapping.
     */
    internal val `lambda$142371740`: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Pausar navegación", maxLines = 2) }
    internal val `lambda$-1345425677`: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Iniciar navegación", maxLines = 2) }
    internal val `lambda$-1911163625`: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Llegué al destino", maxLines = 2) }
    /**
     * The same text is also built by a separate value further down, so a wording change must be
     * made in both.
     */
    internal val `lambda$-2082036356`: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Activar GPS para mi ruta") }
    internal val `lambda$69532879`: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Ver punto del cliente") }
    /**
     * Only this icon carries a content description, so screen readers announce its
     * north-orientation action along with the label.
     */
    internal val `lambda$1032674995`: @Composable @UiComposable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.size(19.dp),
            imageVector = Icons.Default.Explore,
            contentDescription = "Orientar mapa al norte")
        Spacer(Modifier.width(8.dp))
        Text(text = "Norte")
    }
    internal val `lambda$1686416675`: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Activar GPS para mi ruta") }
    internal val `lambda$1732880679`: @Composable @UiComposable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.size(20.dp),
            imageVector = Icons.Default.Map,
            contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "Administrar mapas guardados")
    }
    internal val `lambda$2027950530`: @Composable @UiComposable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.size(20.dp),
            imageVector = Icons.Default.Download,
            contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "Guardar mapa de esta ruta")
    }
}
