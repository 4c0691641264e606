package com.ralviren.brucha.models;

/**
 * Gson wrapper for what a user streams; the stream type code is "1" camera, "2" photos, "3" video
 * file, "4" audio and "5" IPTV; any other code has no type.
 */
public class GetVideoStream {

    public VideoStream GetVideo;

    public enum StreamType {
        Cam, Photo, Video, Audio, Iptv
    }

    public static class VideoStream {
        public int error;
        public String user_stream_id;
        public String user_stream_type;

        /**
         * Codes are compared as exact strings, so " 1" or "01" give null, just as a missing type
         * does. Callers must handle null.
         */
        public StreamType getStreamType() {
            if (user_stream_type == null) return null;
            switch (user_stream_type) {
                case "1":
                    return StreamType.Cam;
                case "2":
                    return StreamType.Photo;
                case "3":
                    return StreamType.Video;
                case "4":
                    return StreamType.Audio;
                case "5":
                    return StreamType.Iptv;
                default:
                    return null;
            }
        }
    }
}
