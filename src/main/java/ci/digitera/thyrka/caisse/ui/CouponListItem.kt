/*
 * Renders one coupon row in a lazy list: the code in bold, a dot-separated summary line and a
 * status label on the right, then a divider. Tapping the row stores the coupon in the shared
 * editing state, which the caller reads to open the editor.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo

/**
 * Une ligne de coupon : code, montant de la remise, seuil d'achat, quota
 * d'utilisations, échéance et description dans un rendu compact, et le statut
 * (actif, désactivé ou épuisé). Tap → édition du coupon.
 */
@Composable
fun LazyItemScope.CouponListItem(
    items: List<Repo.Coupon>,
    editing: MutableState<Repo.Coupon?>,
    index: Int,
) {
    val coupon = items[index]
    // The lambda is remembered per coupon, so recompositions of the same row reuse it. A different
    // coupon at this index builds a new lambda.
    val onClick: () -> Unit = remember(coupon) { { editing.value = coupon } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(coupon.code, fontWeight = FontWeight.ExtraBold, color = if (coupon.active) navy else muted)
            // Only the kind "percent" gets the percent format. Any other kind is shown as an FCFA
            // amount.
            val reduction = if (coupon.kind == "percent") {
                "−${qtyText(coupon.value)} %"
            } else {
                "−${Money.fcfa(coupon.value)}"
            }
            // A threshold of zero or less gives null, and listOfNotNull then drops it from the
            // summary.
            val seuil = if (coupon.minAmount > 0) "dès ${Money.fcfa(coupon.minAmount)}" else null
            val quota = buildString {
                append("${coupon.uses}")
                // Without a limit the text reads "3 utilisation(s)". With maxUses 5 it becomes "3
                // / 5 utilisation(s)".
                coupon.maxUses?.let { append(" / $it") }
                append(" utilisation(s)")
            }
            // Turns a year-month-day string into day/month/year by reversing its dash-separated
            // parts.
            val validite = coupon.validTo?.let {
                "jusqu'au ${it.split('-').reversed().joinToString("/")}"
            }
            Text(
                listOfNotNull(reduction, seuil, quota, validite, coupon.description).joinToString(" · "),
                color = muted, fontSize = 12.sp,
            )
        }
        // épuisé = quota atteint, même si le coupon n'est pas désactivé.
        val statut = when {
            !coupon.active -> "désactivé"
            // Because the branches are checked in order, a deactivated coupon shows "désactivé"
            // even when its quota is used up.
            coupon.maxUses != null && coupon.uses >= coupon.maxUses -> "épuisé"
            else -> "actif"
        }
        // The colour follows only the active flag, so a coupon that is exhausted but still active
        // is drawn in tealDark.
        Text(statut,
            color = if (coupon.active) tealDark else muted,
            fontWeight = FontWeight.SemiBold)
    }
    HorizontalDivider(color = line)
}
