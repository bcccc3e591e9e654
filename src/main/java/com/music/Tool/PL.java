/*
 * Immutable holder for one comment: the constructor sets the three values once, and the getters
 * only read them.
 */
package com.music.Tool;

/** One comment as hotpl.json keeps it: avatarUrl, nickname, content. */
public class PL {
    private final String avatarUrl, nickname, content;

    public PL(String avatarUrl, String nickname, String content) {
        this.avatarUrl = avatarUrl;
        this.nickname = nickname;
        this.content = content;
    }

    public String getAvatarUrl() { return avatarUrl; }
    public String getNickname() { return nickname; }
    public String getContent() { return content; }
}
