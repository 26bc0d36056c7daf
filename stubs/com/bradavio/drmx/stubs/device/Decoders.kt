// Stand-in for the device's video and audio decoders: registers fake H.264 and AAC decoders with
// Robolectric's MediaCodec shadows (video output = input, audio output = silence).
package com.bradavio.drmx.stubs.device

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Decoders {
  private const val VIDEO = "c2.drmx.stub.avc.decoder"
  private const val AUDIO = "c2.drmx.stub.aac.decoder"

  /** Registrations are cleared between tests, so each run makes them where it starts. */
  fun register() {
    add(
      VIDEO,
      MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160),
      listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
        .map { profileLevel(it, CodecProfileLevel.AVCLevel51) },
      intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible),
    )
    ShadowMediaCodec.addDecoder(
      VIDEO,
      ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) },
    )
    add(
      AUDIO,
      MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2),
      listOf(profileLevel(CodecProfileLevel.AACObjectLC, 0)),
      intArrayOf(),
    )
    ShadowMediaCodec.addDecoder(
      AUDIO,
      ShadowMediaCodec.CodecConfig(1 shl 16, 4096) { input, output ->
        input.position(input.limit())
        // Every output buffer is filled with zero bytes up to its remaining space, whatever the
        // input size, and the input is marked fully consumed. A real AAC decoder instead writes
        // PCM whose length follows the decoded frames.
        output.put(ByteArray(output.remaining()))
      },
    )
  }

  private fun add(name: String, format: MediaFormat, profileLevels: List<CodecProfileLevel>, colorFormats: IntArray) {
    ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder()
        .setName(name)
        .setIsEncoder(false)
        .setCapabilities(
          CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .setProfileLevels(profileLevels.toTypedArray())
            .setColorFormats(colorFormats)
            .build(),
        )
        .build(),
    )
  }

  private fun profileLevel(profile: Int, level: Int) =
    CodecProfileLevel().apply {
      this.profile = profile
      this.level = level
    }
}
