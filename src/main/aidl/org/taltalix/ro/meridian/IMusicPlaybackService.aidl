package org.taltalix.ro.meridian;

interface IMusicPlaybackService
{
    void openfile(String path);
    void play();
    void pause();
    void stop();
    void next();
    void prev();
    boolean isPlaying();
    long position();
    long duration();
    void seek(long pos);
    String getPath();
    String getTrackName();
    String getArtistName();
    String getAlbumName();
    String getComposerName();
    int getAlbumId();
    int getRating();
    void setRating(int rating);
    int getRepeatMode();
    void setRepeatMode(int mode);
    int getShuffleMode();
    void setShuffleMode(int mode);
}
