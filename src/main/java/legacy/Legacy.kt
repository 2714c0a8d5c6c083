package legacy

import android.content.Context
import persistence.KeyStoreHolder
import persistence.SecureStore

/** The key pair of the store's earlier version, under its own alias. */
class LegacyKeyStoreHolder(context: Context) : KeyStoreHolder(context, context.packageName + ".LegacyKeyStoreHolder")

/** The AES key of the store's earlier version, kept apart from the current one. */
class LegacySecureStore(context: Context, holder: KeyStoreHolder) : SecureStore(context, holder, "LegacySecureStore.key")
