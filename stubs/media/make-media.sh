#!/bin/sh
# Stands in for the customer's packaged movies (missing art): makes the plain placeholder media that
# the site stand-in serves for every movie. Needs Debian's ffmpeg; its output is committed, so no run
# needs ffmpeg. Run from anywhere: sh stubs/media/make-media.sh
set -e
cd "$(dirname "$0")"
rm -rf dash && mkdir dash
# DASH: solid-colour H.264 video in two heights (360, 720; baseline, 2 s GOP), AAC audio, 2 s segments.
ffmpeg -v error -y -f lavfi -i color=c=0x2a6f97:s=1280x720:r=25:d=4 -f lavfi -i sine=frequency=440:sample_rate=48000:duration=4 \
  -filter_complex "[0:v]split=2[a][b];[a]scale=640:360[v360];[b]scale=1280:720[v720]" \
  -map "[v360]" -map "[v720]" -map 1:a \
  -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 50 -keyint_min 50 -sc_threshold 0 -b:v:0 150k -b:v:1 400k \
  -c:a aac -b:a 32k -adaptation_sets "id=0,streams=v id=1,streams=a" \
  -f dash -seg_duration 2 -use_template 1 -use_timeline 0 dash/manifest.mpd
# English WebVTT subtitles, added to the manifest as a third adaptation set (one file, no segments).
printf 'WEBVTT\n\nNOTE Stand-in subtitles for the placeholder movie, made by stubs/media/make-media.sh.\n\n00:00:00.000 --> 00:00:02.000\nMovieStudio placeholder\n\n00:00:02.000 --> 00:00:04.000\nEnd of preview\n' > dash/subtitles.vtt
sed -i 's|^\t</Period>|\t\t<AdaptationSet id="2" contentType="text" mimeType="text/vtt" lang="en">\n\t\t\t<Representation id="3" bandwidth="256">\n\t\t\t\t<BaseURL>subtitles.vtt</BaseURL>\n\t\t\t</Representation>\n\t\t</AdaptationSet>\n\t</Period>|' dash/manifest.mpd
sed -i '1a <!-- Stand-in for a customer movie package: placeholder media made by stubs/media/make-media.sh; the site adds the Widevine ContentProtection when it serves it. -->' dash/manifest.mpd
# Clear MP4 for unprotected local previews.
ffmpeg -v error -y -f lavfi -i color=c=0x2a6f97:s=640x360:r=25:d=4 -f lavfi -i sine=frequency=440:sample_rate=48000:duration=4 \
  -c:v libx264 -profile:v baseline -pix_fmt yuv420p -b:v 150k -c:a aac -b:a 32k -movflags +faststart -shortest preview.mp4
# Poster: one solid placeholder image.
ffmpeg -v error -y -f lavfi -i color=c=0x2a6f97:s=320x180:d=1 -frames:v 1 poster.png
