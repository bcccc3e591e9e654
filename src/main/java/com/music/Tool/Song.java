package com.music.Tool;

/** One song as the app's JSON files keep it: rid, name, artist, pic, lrc, url, from. */
public class Song {
    private final String rid, name, artist, pic, lrc, url, from;

    public Song(String rid, String name, String artist, String pic, String lrc, String url, String from) {
        this.rid = rid;
        this.name = name;
        this.artist = artist;
        this.pic = pic;
        this.lrc = lrc;
        this.url = url;
        this.from = from;
    }

    public String getRid() { return rid; }
    public String getName() { return name; }
    public String getArtist() { return artist; }
    public String getPic() { return pic; }
    public String getLrc() { return lrc; }
    public String getUrl() { return url; }
    public String getFrom() { return from; }
}
