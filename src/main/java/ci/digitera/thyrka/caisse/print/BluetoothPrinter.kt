/*
 * The ticket printer over Bluetooth: bonded() lists the paired devices and print() writes the
 * ESC/POS bytes on an RFCOMM serial (SPP) socket off the main thread. Both answer a JSON object
 * with "ok" and either "error" or their data, as PrinterPanel and CaisseVm.printBytes read it.
 */
package ci.digitera.thyrka.caisse.print

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.concurrent.thread

class BluetoothPrinter(private val context: Context) {
    private val adapter get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    @SuppressLint("MissingPermission")
    fun bonded(): JSONObject = try {
        val a = adapter ?: return fail("Bluetooth indisponible sur cet appareil.")
        if (!a.isEnabled) return fail("Activez le Bluetooth.")
        val devices = JSONArray()
        a.bondedDevices.orEmpty().forEach { devices.put(JSONObject().put("address", it.address).put("name", it.name ?: "")) }
        JSONObject().put("ok", true).put("devices", devices)
    } catch (e: SecurityException) {
        fail("Autorisation Bluetooth refusée.")
    }

    @SuppressLint("MissingPermission")
    fun print(address: String, bytes: ByteArray, done: (JSONObject) -> Unit) {
        thread(name = "impression") {
            done(try {
                val a = adapter ?: throw IllegalStateException("Bluetooth indisponible sur cet appareil.")
                a.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP).use { s ->
                    a.cancelDiscovery()
                    s.connect()
                    s.outputStream.write(bytes); s.outputStream.flush()
                }
                JSONObject().put("ok", true)
            } catch (e: Exception) {
                fail(e.message ?: "Imprimante injoignable.")
            })
        }
    }

    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error)

    companion object {
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
