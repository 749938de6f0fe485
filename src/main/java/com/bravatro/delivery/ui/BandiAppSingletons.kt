/*
 * Holds fixed pieces of Compose UI as composable lambdas in one object, so screens can pass the
 * same content to button, dialog, text field and lazy-list slots instead of building lambdas
 * inline. Each value is created once, when the object is first used, and then reused, so every
 * call site gets the same lambda instance. The receiver type decides where a value fits: RowScope
 * values go into row-based slots such as Material 3 button content, LazyItemScope values into
 * lazy-list items, and plain ones into title, text, icon, label or placeholder slots. All text is
 * a literal Spanish string rather than a resource, so it does not follow the device locale.
 */
package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Static composable content slots shared by the app's screens.
internal object BandiAppSingletons {
    /**
     * The RowScope receiver lets this be passed directly as a button content slot, and the
     * caller's Row places the Text.
     */
    internal val refreshSessionLabel: @Composable RowScope.() -> Unit = {
        Text("Actualizar sesión")
    }

    /**
     * Has the same text as errorLogoutLabel and settingsLogoutLabel but is a separate value, so
     * changing the wording here affects only the call sites that use this one.
     */
    internal val sessionExpiredLogoutLabel: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesión")
    }

    /**
     * Has the same text as confirmResetTestDataLabel; the two are separate values so each can be
     * reworded without touching the other.
     */
    internal val resetTestDataLabel: @Composable RowScope.() -> Unit = {
        Text("Reiniciar datos de prueba")
    }

    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Actualizar")
    }

    internal val errorLogoutLabel: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesión")
    }

    internal val backToDeliveriesLabel: @Composable RowScope.() -> Unit = {
        Text("Volver a mis entregas")
    }

    internal val confirmResetTestDataLabel: @Composable RowScope.() -> Unit = {
        Text("Reiniciar datos de prueba")
    }

    /**
     * Text for the choice that keeps the data, offered next to confirmResetTestDataLabel.
     */
    internal val keepDataLabel: @Composable RowScope.() -> Unit = {
        Text("Conservar")
    }

    /**
     * Has no scope receiver, which matches plain dialog title and text slots rather than button
     * content.
     */
    internal val resetDemoTitle: @Composable () -> Unit = {
        Text("¿Reiniciar la demostración?")
    }

    /**
     * Tells the user that a demo reset erases saved actions, incidents, test payments and GPS
     * locations and returns the sample orders to their initial state.
     */
    internal val resetDemoMessage: @Composable () -> Unit = {
        Text("Se borrarán las acciones, incidencias, cobros de prueba y ubicaciones GPS guardadas. Los pedidos de ejemplo volverán a su estado inicial.")
    }

    /**
     * The tint is fixed to white rather than read from the color scheme, so it does not change
     * with the theme. "Volver" is given as the content description because the icon has no visible
     * text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = Color.White)
    }

    /**
     * Plain-scope labels like this one and passwordLabel fit a text field's label slot.
     */
    internal val usernameLabel: @Composable () -> Unit = {
        Text("Usuario")
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text("Contraseña")
    }

    internal val exploreDemoLabel: @Composable RowScope.() -> Unit = {
        Text("Explorar con datos de demostración")
    }

    internal val openConnectionSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Abrir ajustes de conexión")
    }

    /**
     * The icon, an 8 dp spacer and the text sit side by side in the caller's Row. The icon's
     * content description is null because the text next to it already names the action.
     */
    internal val refreshDeliveriesLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Actualizar mis entregas")
    }

    internal val manageOfflineMapsLabel: @Composable RowScope.() -> Unit = {
        Text("Administrar mapas descargados")
    }

    internal val disableNotificationsLabel: @Composable RowScope.() -> Unit = {
        Text("Desactivar avisos")
    }

    internal val enableNotificationsLabel: @Composable RowScope.() -> Unit = {
        Text("Activar avisos de pedidos")
    }

    internal val settingsLogoutLabel: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesión")
    }

    internal val switchToDemoLabel: @Composable RowScope.() -> Unit = {
        Text("Cambiar a demostración")
    }

    /**
     * Fills the width with 24 dp padding on every side and 12 dp between children. With three
     * children that gives two gaps, so the height is 24 + 36 + 12 + title + 12 + body + 24.
     */
    internal val loginHeader: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Sized to 36 dp and tinted with BandiYellow, which makes it larger than the 18 dp
            // icons used inside button labels.
            Icon(
                Icons.Default.Navigation,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = BandiYellow
            )
            Text(
                "Hecha para el motorista.",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // The color is a fixed ARGB literal with full alpha, not a theme color, so it stays
            // the same under every color scheme.
            Text(
                "Consulta tu asignación, recoge el pedido y registra la entrega con claridad.",
                color = Color(0xFFCFD4C9),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * The icon keeps Material 3's default 24 dp size, so with 12 dp padding on each side it takes
     * up 48 dp square. By contrast, accountAvatarIcon takes up 28 + 2 × 16 = 60 dp.
     */
    internal val profileAvatarIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.padding(12.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }

    /**
     * Has the same text as accountLoginWithRealAccountLabel, kept separate so each call site's
     * wording can change on its own.
     */
    internal val loginWithRealAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Entrar con una cuenta real")
    }

    /**
     * The LazyItemScope receiver matches the content of a single lazy-list item. EmptyState
     * receives two literal strings and the CheckCircle icon.
     */
    internal val emptyDeliveriesItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "Todo al día",
            "Aquí aparecerán las asignaciones del administrador.",
            Icons.Default.CheckCircle
        )
    }

    /**
     * Uses the onSurfaceVariant color and bodySmall style, the same muted look as the other notice
     * items in this object.
     */
    internal val safeDrivingNoticeItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Utiliza la app con el vehículo detenido.",
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Text-only version; retryConfirmationWithIconLabel shows the same words after a Sync icon.
     */
    internal val retryConfirmationLabel: @Composable RowScope.() -> Unit = {
        Text("Reintentar confirmación")
    }

    internal val emptyHistoryItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "Tu historia empieza aquí",
            "Las entregas finalizadas aparecerán en esta lista.",
            Icons.Default.History
        )
    }

    /**
     * Tells the user that marking a delivery does not confirm the cash reached the till, and that
     * the balance is neither earnings nor an approved settlement.
     */
    internal val deliveryVsSettlementItem: @Composable LazyItemScope.() -> Unit = {
        InfoPanel(
            "Entregar y liquidar son cosas distintas",
            "Marcar una entrega no confirma que el efectivo llegó a caja. Este saldo no representa ganancias ni una liquidación aprobada.",
            Icons.Default.Info
        )
    }

    /**
     * Uses the Sync icon, the same icon as retryConfirmationWithIconLabel.
     */
    internal val pendingActionsItem: @Composable LazyItemScope.() -> Unit = {
        InfoPanel(
            "Hay acciones pendientes",
            "Los importes se incorporan aquí después de confirmar la operación. Revisa las acciones guardadas antes de cerrar tu turno.",
            Icons.Default.Sync
        )
    }

    /**
     * Passes three literal strings by position, so reordering SectionHeading's parameters would
     * move these texts into different roles.
     */
    internal val accountHeadingItem: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("A tu manera", "Mi cuenta", "Perfiles ficticios para probar la experiencia.")
    }

    internal val accountAvatarIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.padding(16.dp).size(28.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }

    /**
     * Uses an 18 dp icon and an 8 dp gap, the same spacing as refreshDeliveriesLabel,
     * resetDemoLabel, stopGpsLabel, startGpsLabel, showMyPositionLabel and reportIncidentLabel.
     */
    internal val retryConfirmationWithIconLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Reintentar confirmación")
    }

    internal val switchTestAccountTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Cambiar cuenta de prueba",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Tells the user that switching accounts neither confirms nor reassigns the other person's
     * pending actions.
     */
    internal val switchAccountNoticeItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Cambiar de cuenta no confirma ni reasigna las acciones pendientes de la otra persona.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Its wording differs from resetTestDataLabel, and it adds a Refresh icon.
     */
    internal val resetDemoLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Reiniciar demostración")
    }

    internal val accountLoginWithRealAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Entrar con una cuenta real")
    }

    internal val demoNoticeItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Demostración: estos pedidos no corresponden a la operación real.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val reviewLocationPermissionsLabel: @Composable RowScope.() -> Unit = {
        Text("Revisar permisos de ubicación")
    }

    internal val openLocationSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Abrir ajustes de ubicación")
    }

    internal val stopGpsLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.StopCircle, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Detener GPS")
    }

    /**
     * Unlike stopGpsLabel and showMyPositionLabel, the text here is bold.
     */
    internal val startGpsLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.GpsFixed, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Activar GPS en turno", fontWeight = FontWeight.Bold)
    }

    internal val showMyPositionLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Navigation, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Ver mi posición")
    }

    /**
     * Uses a 5 dp gap and labelMedium text, like callCustomerLabel, which is tighter than the 8 dp
     * labels.
     */
    internal val showPointLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Place, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(5.dp))
        Text("Ver punto", style = MaterialTheme.typography.labelMedium)
    }

    internal val callCustomerLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(5.dp))
        Text("Llamar cliente", style = MaterialTheme.typography.labelMedium)
    }

    internal val reportIncidentLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.WarningAmber, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Reportar incidencia")
    }

    /**
     * Adds 8 dp of vertical space as its own lazy-list item, so the caller decides where in the
     * list the space appears.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * The heading semantics let screen readers treat this text as a heading when moving between
     * headings; the bold headline style alone does not do that.
     */
    internal val finishDeliveryTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Finalizar entrega",
            modifier = Modifier.semantics { heading() },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
    }

    /**
     * Shows a fixed "0.00", with a period and two decimals, whatever the device locale.
     */
    internal val amountPlaceholder: @Composable () -> Unit = {
        Text("0.00")
    }

    /**
     * Tells the user that the rider does not verify transfers and that the server decides whether
     * the delivery can be finished.
     */
    internal val transferUnderReviewItem: @Composable LazyItemScope.() -> Unit = {
        InfoPanel(
            "Transferencia en revisión",
            "El motorista no verifica transferencias ni declara efectivo por ese medio. El servidor valida si la entrega puede finalizar.",
            Icons.Default.Info
        )
    }

    internal val cashReconciledLaterItem: @Composable LazyItemScope.() -> Unit = {
        InfoPanel(
            "El efectivo se concilia después.",
            "Esta declaración no aprueba una liquidación ni cambia el precio del pedido.",
            Icons.Default.Info
        )
    }

    internal val confirmOnlyWhenDeliveredItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Confirma únicamente cuando el pedido haya sido entregado al destinatario.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Has a plain receiver for a dialog title slot; saveIncidentLabel below is the matching bold
     * button text.
     */
    internal val incidentDialogTitle: @Composable () -> Unit = {
        Text("¿Qué ocurrió?")
    }

    internal val saveIncidentLabel: @Composable RowScope.() -> Unit = {
        Text("Guardar incidencia", fontWeight = FontWeight.Bold)
    }
}
