/*
 * Builds one prefetched MIDI Player per resource path and plays one at a time. Each path entry
 * gets its own Player from its own stream, even when two entries name the same file.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音乐播放器类
 */
public class MusicPlayer {

    // 资源路径数组，包含音乐文件的路径
    final String[] resourcePaths = {
        "/res/cityMusic.mid",
        "/res/cityMusic.mid"
    };

    // 音乐播放器数组，用于管理音乐播放
    private Player[] players = new Player[resourcePaths.length];

    // 音乐和音效开关
    public boolean musicOn = true;
    public boolean soundOn = true;

    // 构造函数，初始化音乐播放器
    public MusicPlayer() {
        for (int i = 0; i < players.length; i++) {
            InputStream is = getClass().getResourceAsStream(resourcePaths[i]);
            // A missing resource or a failed create, realize or prefetch leaves that slot null,
            // and play skips null slots.
            if (is != null) {
                try {
                    // 创建音乐播放器
                    players[i] = Manager.createPlayer(is, "audio/midi");
                    if (players[i] != null) {
                        players[i].realize();
                        players[i].prefetch();
                    }
                } catch (Exception e) {
                    // 忽略异常
                }
            }
        }
    }

    // 播放音乐
    public void play(int index, int loopCount) {
        try {
            if (players[index] != null) {
                // Stopping first keeps only one track sounding, and it also matters when replaying
                // the same track, because MMAPI's setLoopCount throws IllegalStateException on a
                // started Player; a count of -1 loops forever.
                stopAll();
                players[index].setLoopCount(loopCount);
                players[index].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 停止所有音乐
    public void stopAll() {
        if (players != null) {
            // One try wraps the whole loop, so an exception from one stop skips the remaining
            // players.
            try {
                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null) {
                        players[i].stop();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
