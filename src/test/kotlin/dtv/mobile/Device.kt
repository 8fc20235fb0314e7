package dtv.mobile

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stands in for the parts of a phone that Robolectric lacks for video: an H.264 decoder (which
 * passes its input through) and a screen surface for the player's TextureView.
 */
object Device {
    private const val DECODER = "test.avc.decoder"

    fun installDecoder() {
        // The player caches what decoders it found; a player opened before this found none.
        MediaCodecUtil.clearDecoderInfoCache()
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel52
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsEncoder(false).setCapabilities(capabilities).build(),
        )
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
    }

    fun removeDecoder() {
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
    }

    private fun textureViews(view: View): List<TextureView> = when (view) {
        is TextureView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textureViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private val served = java.util.WeakHashMap<TextureView, Unit>()

    /**
     * Hands each player view that is ready for one a surface, as a screen would once the view is
     * laid out; true once some view has one.
     */
    fun provideSurfaces(): Boolean {
        val global = WindowManagerGlobal.getInstance()
        val views = global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap(::textureViews)
        views.filter { it !in served && it.surfaceTextureListener != null }.forEach {
            served[it] = Unit
            it.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 64, 36)
        }
        return views.any { it in served }
    }
}
