/*
 * Registers or removes this installation's push device for the signed-in driver, and refreshes the
 * stored account from the server's delivery snapshot. Each push call runs inside guarded and first
 * checks that the credential's driverId still matches the expected actor, then validates the
 * server reply. A refresh fetches the snapshot before syncing, and the fetch merges remote data
 * into the local account while keeping local operations, results and tracking.
 */
package com.bravatro.delivery.data.remote

import java.util.UUID
import org.json.JSONObject

internal class RemoteDeliveryRepository(
    private val api: RemoteApi,
    private val credentialStore: RemoteCredentialStore,
    accountStore: RemoteAccountStore,
    private val probeSource: RemoteServerProbeSource,
    customBaseUrl: String?,
    defaultBaseUrl: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun registerPushDevice(
        expectedActor: String,
        registrationToken: String,
        registrationKind: String,
    ): Boolean {
        // Only set from the server reply, so it stays false if the block ends before the reply is
        // read.
        var enabled = false
        guarded {
            val credential = requireCredential()
            if (credential.driverId != expectedActor) {
                fail("PUSH_SCOPE_CHANGED", "La cuenta cambió; no se registraron sus avisos.")
            }
            // Tokens are 20..4096 printable ASCII characters without spaces.
            require(registrationToken.length in 20..4096 && registrationToken.all { it in '!'..'~' })
            require(registrationKind == "TOKEN" || registrationKind == "FID")
            // FID tokens must also be exactly 22 characters from letters, digits, underscore and
            // hyphen; TOKEN needs only the general check above.
            require(
                registrationKind != "FID" ||
                    Regex("[A-Za-z0-9_-]{22}").matches(registrationToken),
            )
            // The id is parsed and printed back, then compared with its lowercased form, so short
            // groups fail the check but uppercase hex still passes.
            val installationId = requireStore().installationId
            // The installation id must be a canonical lowercase UUID.
            require(UUID.fromString(installationId).toString() == installationId.lowercase())
            val response = call(
                "POST", "/me/push-device", credential.token,
                JSONObject()
                    .put("installationId", installationId)
                    .put("registrationToken", registrationToken)
                    .put("registrationKind", registrationKind),
            )
            // A missing or non-Boolean "enabled" value raises an error rather than counting as
            // false.
            enabled = response.get("enabled") as? Boolean
                ?: error("Invalid push result")
            if (enabled) {
                // When enabled, the echoed id (at most 128 characters) must equal the one sent,
                // and version must be an exact integer.
                require(RemoteCodec.text(response, "installationId", 128) == installationId)
                RemoteCodec.exactInt(response, "version")
            }
        }
        return enabled
    }

    suspend fun unregisterPushDevice(expectedActor: String) {
        guarded {
            val credential = requireCredential()
            if (credential.driverId != expectedActor) {
                fail("PUSH_SCOPE_CHANGED", "La cuenta cambió; no se modificaron sus avisos.")
            }
            val response = call(
                "DELETE", "/me/push-device", credential.token,
                JSONObject().put("installationId", requireStore().installationId),
            )
            // Any reply other than ok == true fails the requirement.
            require(response.get("ok") == true)
        }
    }

    private suspend fun refreshLocked() {
        // The snapshot is merged first so that syncLocked runs against the updated account.
        fetchSnapshotLocked()
        syncLocked()
    }

    private suspend fun fetchSnapshotLocked() {
        val credential = requireCredential()
        val remote = RemoteCodec.snapshot(
            call("GET", "/me/deliveries", credential.token),
            credential.driverId,
        )
        val local = account()
        // associateBy keeps the last entry per id, and remote incidents come last. For example,
        // local [A1, B] plus remote [A2] gives [A2, B].
        updateAccount(
            remote.copy(
                operations = local.operations,
                incidentOperations = local.incidentOperations,
                // Remote incidents replace local ones with the same id.
                incidents = (local.incidents + remote.incidents).associateBy { it.id }.values.toList(),
                completedResults = local.completedResults,
                tracking = local.tracking,
                syncedAt = clock(),
                arrivalOperationIds = local.arrivalOperationIds,
            ),
        )
        emit(null, flag = true)
    }

}
