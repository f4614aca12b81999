/*
 * Keeps one signed-in session for this endpoint in a Room database and seals its three side
 * sessions with separate ciphers keyed by endpoint and user. load rebuilds a Session from the
 * stored row, while importFlutter, save and replaceCurrent all write through writeSession inside a
 * transaction. replaceCurrent writes only if the stored row still matches the caller's identity,
 * and saveBranding patches branding in place through a filtered DAO update. Every write, and
 * clear, also calls finishImport on the DAO.
 */
package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import java.security.GeneralSecurityException

@Suppress("TooManyFunctions")
internal class SessionStore(
    private val database: SessionDatabase,
    private val endpoint: String,
) {
    private val dao = database.sessions()
    private val cipher = SessionCipher("art-analytics.native.culinary-session")
    private val chatCipher = SessionCipher("art-analytics.native.chat-session")
    private val platformCipher = SessionCipher("art-analytics.native.platform-session")

    suspend fun load(): Session? {
        val record = dao.load() ?: return null
        // A row stored for a different endpoint is deleted and reported as no session, so a
        // session from another endpoint is never restored.
        if (record.endpoint != endpoint) {
            dao.clear()
            return null
        }
        val profile = Profile(
            id = record.actorId,
            username = record.username,
            fullName = record.fullName,
            organization = record.organization,
            storeCode = record.storeCode,
            role = record.role,
            adminFlag = record.adminFlag,
            avatar = record.avatar,
        )
        return Session(
            profile = profile,
            organizationName = record.organizationName,
            culinarySession = record.sealedCulinarySession?.let {
                // Unlike the chat and platform sessions, an exception from opening the culinary
                // session is not caught here, so it propagates out of load.
                cipher.open(it, scope(profile))
            },
            branding = OrganizationBranding.decode(record.branding),
            chatSession = record.sealedChatSession?.let {
                // A chat session that cannot be opened is dropped instead of
                // failing the whole restore.
                try {
                    chatCipher.open(it, chatScope(profile))
                } catch (e: GeneralSecurityException) {
                    null
                }
            },
            platformSession = record.sealedPlatformSession
                ?.takeIf { profile.isPlatformRoot }
                ?.let {
                    // Root-only side session; dropped if it cannot be opened.
                    try {
                        // The root check runs before opening, so for a non-root profile any stored
                        // platform blob is ignored.
                        platformCipher.open(it, scope(profile))
                    } catch (e: GeneralSecurityException) {
                        null
                    }
                },
        )
    }

    /**
     * Imports the Flutter session only once and never overwrites an existing
     * native session.
     */
    suspend fun importFlutter(
        session: Session,
        importCatalog: suspend () -> Unit = {},
    ): Session? = database.withTransaction {
        // An earlier finished import or any existing row returns null before importCatalog runs,
        // so an existing native session is left untouched.
        if (dao.imported() || dao.load() != null) return@withTransaction null
        importCatalog()
        writeSession(session)
        session
    }

    suspend fun flutterImportPending(): Boolean = !dao.imported()

    suspend fun save(session: Session) {
        database.withTransaction { writeSession(session) }
    }

    /**
     * Atomically replaces the stored authorization only when the caller's
     * session is still the one in Room.
     */
    suspend fun replaceCurrent(previous: Session, updated: Session): Boolean =
        database.withTransaction {
            // A missing row means the caller's session was cleared in the meantime, so nothing is
            // written.
            val current = dao.load() ?: return@withTransaction false
            // Only identity fields are compared, not sealed sessions or branding. A refresh that
            // changes only tokens still matches, but if the stored row now has another role, the
            // update is discarded and false is returned.
            if (current.endpoint != endpoint ||
                current.organization != previous.profile.organization ||
                current.actorId != previous.profile.id ||
                current.username != previous.profile.username ||
                current.storeCode != previous.profile.storeCode ||
                current.role != previous.profile.role
            ) {
                return@withTransaction false
            }
            writeSession(updated)
            true
        }

    /**
     * Stores the branding for the given user and organization and returns
     * whether a stored row was updated.
     */
    suspend fun saveBranding(session: Session, branding: OrganizationBranding): Boolean {
        // The DAO receives the user's identity as match keys and returns the number of rows
        // changed, so zero means no stored row belongs to this user.
        val updated = dao.saveBranding(
            endpoint = endpoint,
            organization = session.profile.organization,
            actorId = session.profile.id,
            username = session.profile.username,
            branding = branding.encoded(),
        )
        return updated > 0
    }

    private suspend fun writeSession(session: Session) {
        val profile = session.profile
        val sealedCultivation =
            session.culinarySession?.let { cipher.seal(it, scope(profile)) }
        // With no branding value present, the column is stored as null.
        val compactBranding = session.branding.value?.encoded()
        val sealedChat = session.chatSession?.let {
            chatCipher.seal(it, chatScope(profile))
        }
        // The platform session is only stored for platform roots.
        val sealedPlatform = session.platformSession
            ?.takeIf { profile.isPlatformRoot }
            ?.let { platformCipher.seal(it, scope(profile)) }
        // Each write builds the full record, so anything absent from the session, such as a
        // platform session for a non-root user, is stored as null.
        val record = SessionRecord(
            endpoint = endpoint,
            actorId = profile.id,
            username = profile.username,
            fullName = profile.fullName,
            organization = profile.organization,
            organizationName = session.organizationName,
            storeCode = profile.storeCode,
            role = profile.role,
            sealedCulinarySession = sealedCultivation,
            branding = compactBranding,
            sealedChatSession = sealedChat,
            adminFlag = profile.adminFlag,
            sealedPlatformSession = sealedPlatform,
            avatar = profile.avatar,
        )
        dao.save(record)
        // Recording the import on every write keeps importFlutter from replacing a session written
        // natively.
        dao.finishImport(FlutterSessionImport())
    }

    suspend fun clear() {
        database.withTransaction {
            dao.clear()
            // Runs in the same transaction as the delete, so the row removal and the import marker
            // change together.
            dao.finishImport(FlutterSessionImport())
        }
    }

    private fun scope(profile: Profile): ByteArray =
        listOf(endpoint, profile.organization, profile.id)
            .joinToString("\u0000")
            .encodeToByteArray()

    /**
     * Role and store code are added (a null store code becomes empty), so after a role or store
     * change the chat session is opened under a different scope than it was sealed with.
     */
    private fun chatScope(profile: Profile): ByteArray =
        listOf(
            endpoint,
            profile.organization,
            profile.id,
            profile.role,
            profile.storeCode.orEmpty(),
        ).joinToString("\u0000").encodeToByteArray()
}

/**
 * True only for users who are not platform roots, have a non-blank culinary session, and are
 * either organization roots or have the role "systemAnalyst".
 */
val Session.canManageCulinaryAccess: Boolean
    get() = !culinarySession.isNullOrBlank() &&
            !profile.isPlatformRoot &&
            (profile.isOrganizationRoot || profile.role == "systemAnalyst")
