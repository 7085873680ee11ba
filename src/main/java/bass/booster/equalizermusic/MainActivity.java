/*
 * Lays out activity_main and starts MusicService on every create; startService leaves an already
 * running service in place, so recreating this screen makes no second instance.
 */
package bass.booster.equalizermusic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher: starts the music service and opens the song library.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // MusicService.onCreate sets AppState.musicService, which SecondActivity.onItemClick needs
        // before a tap can play a song.
        startService(new Intent(this, MusicService.class));
        findViewById(R.id.open_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SongAndCats.class));
            }
        });
    }
}
