/*
 * A point-of-sale view model keeps the cashier, the cash session, the cart and the held carts as
 * Compose state, so the UI redraws on each change. Cart edits go through add, changeQty and
 * setQty, and each one calls cartChanged after the edit to drop stale reductions. pay sends a
 * copy of the cart to repo.sell. On success it clears the cart and may print; on refusal it may
 * reload product prices. A background loop locks after inactivity and reloads the session, while
 * printing waits on the printer callback and turns its JSON reply into null or an error text.
 */
package ci.digitera.thyrka.caisse.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ci.digitera.thyrka.caisse.CaisseApp
import ci.digitera.thyrka.caisse.data.CartLine
import ci.digitera.thyrka.caisse.data.Discount
import ci.digitera.thyrka.caisse.data.LocalSale
import ci.digitera.thyrka.caisse.data.LoginResult
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.OpenSession
import ci.digitera.thyrka.caisse.data.OptChoice
import ci.digitera.thyrka.caisse.data.Payment
import ci.digitera.thyrka.caisse.data.Product
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.SellResult
import ci.digitera.thyrka.caisse.data.Staff
import ci.digitera.thyrka.caisse.data.Updater
import ci.digitera.thyrka.caisse.print.BluetoothPrinter
import ci.digitera.thyrka.caisse.print.Ticket
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONObject

class CaisseVm(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the Application to be CaisseApp; any other class makes construction throw
     * ClassCastException.
     */
    val repo = (app as CaisseApp).repo
    val printer = BluetoothPrinter(app)
    // la caissière courante — la session reste ouverte au verrouillage
    var user by mutableStateOf<Staff?>(null); private set
    var loggedOffline by mutableStateOf(false); private set
    var session by mutableStateOf<OpenSession?>(repo.currentSession()); private set

    val cart = mutableStateListOf<CartLine>()
    var discount by mutableStateOf<Discount?>(null)
    var customer by mutableStateOf<Repo.Customer?>(null)
    var coupon by mutableStateOf<Pair<String, Double>?>(null)   // (code, réduction)
    var points by mutableStateOf<Pair<Int, Double>?>(null)      // (points, réduction)
    var category by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    var lastSale by mutableStateOf<LocalSale?>(null)
    var message by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false); private set
    var enrolled by mutableStateOf(repo.enrolled); private set
    /**
     * One counter feeds both held-sale ids and cart-line uids, so ids stay unique across both
     * lists for the life of this view model.
     */
    private var nextUid = 1L

    // cycle de vie : auto-verrouillage après 10 min d'inactivité, et
    // rafraîchissement régulier de la session.
    private var lastTouch = System.currentTimeMillis()
    fun touch() {
        // The same timestamp is also written to Updater.lastActivity, so other code reading that
        // field sees the latest activity.
        lastTouch = System.currentTimeMillis(); Updater.lastActivity = lastTouch
    }

    init {
        viewModelScope.launch {
            while (true) {
                // Checks run every 30 s, so a lock lands up to 30 s after the 10-minute mark; with
                // a last touch at 0 s, the check at 600 s fails (600000 is not > 600000) and the
                // one at 630 s locks. The loop ends only when viewModelScope is cancelled.
                delay(30_000)
                // auto-verrouillage : 10 min d'inactivité (session conservée)
                if (user != null && System.currentTimeMillis() - lastTouch > 10 * 60_000) lock()
                // The session is reloaded on every pass, even while locked, because lock() keeps
                // it open.
                session = repo.currentSession()
            }
        }
    }

    // paniers suspendus (en mémoire) — "mise en attente"
    val held = mutableStateListOf<HeldSale>()

    data class HeldSale(
        val id: Long, val userId: String, val at: Long, val lines: List<CartLine>,
        val discount: Discount?, val customer: Repo.Customer?,
        val coupon: Pair<String, Double>?, val points: Pair<Int, Double>?,
    ) {
        // Line totals are summed first and then rounded once, rather than rounding each line.
        val total get() = Money.round(lines.sumOf { it.total })
        // With no customer and three lines A, B, C, the label is "A, B…".
        val label: String get() = customer?.name ?: (lines.take(2).joinToString(", ") { it.label } +
                if (lines.size > 2) "…" else "")
    }

    /**
     * With no user logged in, nothing matches, because userId is never null.
     */
    val myHeld: List<HeldSale> get() = held.filter { it.userId == user?.id }

    fun hold() {
        val u = user ?: return
        if (cart.isEmpty()) return
        // cart.toList() copies the lines, so the clearCart below does not empty the held sale.
        held += HeldSale(nextUid++, u.id, System.currentTimeMillis(),
            cart.toList(), discount, customer, coupon, points)
        clearCart(); touch()
    }

    fun resume(h: HeldSale) {
        // The held entry is removed before the current cart is held, so the current cart gets a
        // new id and h's lines land in an emptied cart instead of being mixed in.
        held.removeAll { it.id == h.id }
        if (cart.isNotEmpty()) hold()       // le panier en cours passe lui aussi en attente
        cart += h.lines
        discount = h.discount
        customer = h.customer; coupon = h.coupon; points = h.points
        touch()
    }

    val subtotal: Double get() = Money.round(cart.sumOf { it.total })
    /**
     * Example: a subtotal of 10000 with a 1000 coupon and a 500 points reduction gives 8500, minus
     * whatever the discount's amountOn returns for 10000.
     */
    val total: Double get() = Money.round(
        subtotal - (discount?.amountOn(subtotal) ?: 0.0)
            - (coupon?.second ?: 0.0) - (points?.second ?: 0.0)
    )

    fun onEnrolled() {
        enrolled = true
        session = repo.currentSession()
    }

    fun onForgotten() {
        enrolled = false
        // Lock also drops the online token, the user and the cart, while the enrolled flag stays
        // false.
        lock()
    }

    /** Connexion PIN. Renvoie null en cas de succès, le message d'erreur sinon. */
    suspend fun login(staff: Staff, pin: String): String? = when (val r = repo.login(staff, pin)) {
        is LoginResult.Ok -> {
            user = staff
            // The offline flag comes from the repo's result, so the UI can tell whether the PIN
            // was checked without a network.
            loggedOffline = r.offline
            session = repo.currentSession()
            touch(); null
        }
        is LoginResult.Failed -> r.message
    }

    /** Verrouille : jeton en ligne abandonné, caissière déconnectée et panier
     *  vidé. L'enrôlement est conservé. */
    fun lock() {
        // The session and the held carts survive a lock, so the same cashier can resume them after
        // logging in again.
        repo.onlineToken = null
        user = null
        cart.clear(); discount = null; customer = null; coupon = null; points = null
        search = ""; lastSale = null
    }

    fun openSession(openingFloat: Double) {
        val u = user ?: return
        session = repo.openSession(u, openingFloat)
    }

    fun add(p: Product, choices: List<OptChoice> = emptyList()) {
        touch()
        // les options distinguent les lignes (ex. 2 pizzas, tailles différentes)
        val idx = cart.indexOfFirst { it.product.id == p.id && it.choices == choices }
        if (idx >= 0) cart[idx] = cart[idx].copy(quantity = cart[idx].quantity + 1)
        else cart += CartLine(nextUid++, p, 1.0, choices)
        cartChanged()
    }

    fun changeQty(uid: Long, delta: Double) {
        touch()
        val idx = cart.indexOfFirst { it.uid == uid }
        if (idx < 0) return
        // Example: a quantity of 1 with a delta of -1 gives 0, so the line is removed; once the
        // cart is empty, the discount is cleared too.
        val q = cart[idx].quantity + delta
        if (q <= 0) cart.removeAt(idx) else cart[idx] = cart[idx].copy(quantity = q)
        cartChanged()
        if (cart.isEmpty()) discount = null
    }

    fun setQty(uid: Long, quantity: Double) {
        val idx = cart.indexOfFirst { it.uid == uid }
        if (idx < 0) return
        if (quantity <= 0) cart.removeAt(idx) else cart[idx] = cart[idx].copy(quantity = quantity)
        cartChanged()
    }

    /** Le panier a changé → l'offre du code déjà validé ne colle plus au total. */
    private fun cartChanged() {
        // cartChanged runs after the edit, so the 95 % test below uses the new subtotal.
        coupon = null
        // un échange de points ne doit pas dépasser 95 % du sous-total
        if ((points?.second ?: 0.0) > subtotal * 0.95) points = null
    }

    fun clearCart() {
        cart.clear(); discount = null; customer = null; coupon = null; points = null
    }

    /** Enregistre la vente et imprime le ticket si l'impression auto est active.
     *  Renvoie une erreur ou null si tout est bon. */
    suspend fun pay(payments: List<Payment>): String? {
        val u = user ?: return "Connectez-vous."
        if (cart.isEmpty()) return "Le panier est vide."
        // busy is reset in finally, so it returns to false even if sell throws.
        busy = true
        return try {
            when (val res = repo.sell(
                u, session, cart.toList(), payments, discount, customer, coupon, points,
            )) {
                is SellResult.Refused -> {
                    // les prix ont été actualisés : on aligne le panier sur les nouvelles fiches
                    if (res.pricesUpdated) refreshCartPrices()
                    // On refusal the cart stays intact, so the cashier can retry after seeing the
                    // message.
                    res.message
                }
                is SellResult.Done -> {
                    // lastSale keeps the finished sale, so it can be reprinted later.
                    lastSale = res.sale
                    clearCart(); touch()
                    if (repo.store.autoPrint && repo.store.printerAddress != null)
                        // The print result is ignored here; the drawer opens only when at least
                        // one payment has the method "cash".
                        print(res.sale, false, payments.any { it.method == "cash" })
                    null
                }
            }
        } finally { busy = false }
    }

    /** Remplace les produits du panier par leur fiche actualisée, en gardant
     *  quantité et options. */
    private fun refreshCartPrices() {
        // Products missing from the snapshot keep their old record, because of the continue below.
        val fresh = repo.snapshot.value?.products?.associateBy { it.id } ?: return
        for (i in cart.indices) {
            val p = fresh[cart[i].product.id] ?: continue
            cart[i] = cart[i].copy(product = p)
        }
    }

    // ---- impression ------------------------------------------------------

    suspend fun print(sale: LocalSale, copy: Boolean, openDrawer: Boolean = false): String? {
        val shop = repo.snapshot.value?.shop ?: return "Réglages du magasin absents."
        // The paper width sets the ticket's column count, and the copy flag is passed through to
        // the receipt lines.
        val lines = Ticket.receiptLines(shop, sale, Ticket.columns(repo.store.paperWidth), copy)
        return printBytes(Ticket.escpos(lines, openDrawer))
    }

    suspend fun openDrawer(): String? = printBytes(Ticket.drawerKick())

    suspend fun printBytes(bytes: ByteArray): String? {
        val addr = repo.store.printerAddress ?: return "Aucune imprimante choisie (menu › Imprimante)."
        // The coroutine suspends until the printer callback hands back its JSON reply.
        val r: JSONObject = suspendCancellableCoroutine { cont ->
            printer.print(addr, bytes) { cont.resume(it) }
        }
        if (r.optBoolean("ok")) return null
        // A reply without ok but with a blank error string falls back to the generic message.
        return r.optString("error").ifBlank { "Impression impossible." }
    }

    fun say(text: String) {
        message = text
    }

    /**
     * Jobs run in viewModelScope, so they are cancelled when the view model is cleared.
     */
    fun launch(block: suspend () -> Unit): Job =
        viewModelScope.launch { block() }
}
