/*
 * Finds which output media playback uses and classifies it. start registers a device callback that
 * calls onChange 300 ms after each added or removed device; callers then call current(), which
 * picks the device with the lowest priority number and describes it as a Route. The Route carries
 * a label, a stable key and car, speaker and headphone flags. The device type decides most flags,
 * and product-name keywords fill in only where the type leaves it open.
 */
package kr.prinevia.keenhear.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

class OutputRouter(ctx: Context) {

    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Device callbacks and the delayed notifications both run on the main looper, so onChange is
     * invoked on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    var onChange: (() -> Unit)? = null

    fun start() {
        am.registerAudioDeviceCallback(object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                // Each event posts its own delayed call, so several quick changes produce several
                // onChange calls rather than one.
                main.postDelayed({ onChange?.invoke() }, 300)
            }

            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                main.postDelayed({ onChange?.invoke() }, 300)
            }
        }, main)
    }

    /** 현재 미디어 재생 출력 — SDK 33+ 은 라우팅 규칙 기반 경로. */
    fun current(): Route {
        val devices = if (Build.VERSION.SDK_INT >= 33) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // Any exception from the attribute-based lookup becomes null, which leads to the full
            // output list below.
            val list = runCatching { am.getAudioDevicesForAttributes(attrs) }.getOrNull()
            // 시스템 규칙 판독 실패 또는 빈 결과면 전체 출력 장치로 폴백
            if (!list.isNullOrEmpty()) list
            else am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        } else {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        }
        // The lowest priority() value wins: with A2DP (0) and the built-in speaker (8) both
        // present, the Bluetooth device is chosen. An empty list yields a "none" route flagged as
        // built-in.
        val dev = devices.minByOrNull { priority(it.type) }
            ?: return Route("none", 0, "-", "-", true, car = false,
                            knownSpeaker = false, knownHeadphones = false)
        return describe(dev)
    }

    private fun describe(d: AudioDeviceInfo): Route {
        // A null or blank product name falls back to the phone model name.
        val name = d.productName?.toString().orEmpty().ifBlank { Build.MODEL }
        val lower = name.lowercase()

        // Keywords are matched as substrings anywhere in the lowercased name.
        val carHits = listOf("car", "carplay", "android auto", "hyundai", "kia", "genesis",
            "bmw", "mercedes", "benz", "audi", "volkswagen", "tesla", "volvo", "toyota",
            "lexus", "honda", "nissan", "ford", "chevrolet", "porsche", "mini", "jeep",
            "peugeot", "renault", "sync", "uconnect", "mbux", "자동차", "차량")
        val speakerHits = listOf("speaker", "soundbar", "sound bar", "homepod", "boom",
            "flip", "charge", "xtreme", "stanmore", "emberton", "kilburn", "soundlink",
            "megaboom", "wonderboom", "srs-", "partybox", "sonos", "bose home", "audio pro",
            "스피커")
        val hpHits = listOf("buds", "airpods", "headphone", "earphone", "wh-", "wf-", "qc",
            "quietcomfort", "freebuds", "earbuds", "momentum", "beats", "이어폰", "헤드폰")

        var label: String
        var builtin = false
        var speakerLike = false
        var hpLike = false
        // The type sets the base label and at most one of builtin, speakerLike and hpLike; SCO,
        // A2DP, plain USB and unlisted types set none of them.
        when (d.type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> { label = "수화부"; builtin = true }
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> { label = "내장"; builtin = true }
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> { label = "유선"; hpLike = true }
            AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_AUX_LINE -> { label = "라인 출력"; speakerLike = true }
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> label = "Bluetooth (통화)"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> label = "Bluetooth"
            AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC,
            AudioDeviceInfo.TYPE_HDMI_EARC -> { label = "HDMI"; speakerLike = true }
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> label = "USB"
            AudioDeviceInfo.TYPE_USB_HEADSET -> { label = "USB"; hpLike = true }
            AudioDeviceInfo.TYPE_DOCK -> { label = "독"; speakerLike = true }
            AudioDeviceInfo.TYPE_HEARING_AID -> { label = "보청기"; hpLike = true }
            AudioDeviceInfo.TYPE_BLE_HEADSET -> { label = "Bluetooth LE"; hpLike = true }
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> { label = "Bluetooth LE"; speakerLike = true }
            else -> label = "기타"
        }

        // 이름 키워드는 유형만으로 분류되지 않은 장치에만 적용
        var carLike = false
        // Only A2DP devices get car detection. A match forces speakerLike and skips the speaker
        // and headphone keywords; for example, an A2DP device named "My Car" gets the label
        // "Bluetooth · 차량" with car set to true.
        if (d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && carHits.any(lower::contains)) {
            label = "Bluetooth · 차량"
            carLike = true
            speakerLike = true
        } else if (!builtin && !hpLike && !speakerLike) {
            if (speakerHits.any(lower::contains)) speakerLike = true
            else if (hpHits.any(lower::contains)) hpLike = true
        }

        // All built-in devices share the key "builtin". Others get "type:address" on API 28+ when
        // the address isn't blank, otherwise "type:name"; for example, an A2DP device gives "8:"
        // followed by its address.
        val stable = if (builtin) "builtin" else "${d.type}:" + if (Build.VERSION.SDK_INT >= 28 && d.address.isNotBlank()) d.address else name
        return Route(stable, d.type, label, name, builtin,
            car = carLike, knownSpeaker = speakerLike, knownHeadphones = hpLike)
    }

    /**
     * A lower number is preferred: external outputs rank 0 to 4, ahead of the built-in speaker (8)
     * and the earpiece (9); unlisted types get 10, and FM, telephony, IP and bus get 20.
     */
    private fun priority(type: Int): Int = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> 9
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> 8
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_LINE_DIGITAL -> 2
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER, AudioDeviceInfo.TYPE_BLE_BROADCAST -> 0
        AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC, AudioDeviceInfo.TYPE_DOCK,
        AudioDeviceInfo.TYPE_AUX_LINE, AudioDeviceInfo.TYPE_HDMI_EARC -> 3
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_USB_HEADSET -> 1
        AudioDeviceInfo.TYPE_FM, AudioDeviceInfo.TYPE_TELEPHONY,
        AudioDeviceInfo.TYPE_IP, AudioDeviceInfo.TYPE_BUS -> 20
        AudioDeviceInfo.TYPE_HEARING_AID -> 4
        else -> 10
    }
}
