/*
 * Builds the tile-rack view for the large notification layout. A word that fits within the limit
 * is split into one letter tile per character, with the score badge on the last tile. A longer
 * word is shown as plain text in an alternative view instead.
 */
package soldeRio;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.fenrera.wordpal.soldeRio.R;

public class TileRackUtility {
    private final String PACKAGE_NAME;
    public TileRackUtility(Context context){
        PACKAGE_NAME = context.getPackageName();
    }

    public RemoteViews CreateNewTileRack(boolean large, String tileRack, String score,int maxWord){//score is shown on last tile if not null
            // A maxWord of 0 means the default of 8; any other value, negative included, is used
            // as given.
            maxWord = maxWord==0 ?8 :maxWord;
            RemoteViews newTileRack = new RemoteViews(PACKAGE_NAME, R.layout.tile_rack);
            // Length counts UTF-16 chars. With maxWord 8, "REVEAL" (6) gets six tiles and
            // "ABSOLUTELY" (10) becomes text. An empty word adds no tiles but still shows the
            // empty container.
            if (tileRack.length() <= maxWord) {
                // Init each tile for the views
                for (int i = 0; i < tileRack.length(); i++) {
                    RemoteViews tile = new RemoteViews(PACKAGE_NAME,large ? R.layout.letter_tile_display_letter_large : R.layout.letter_tile_display_letter);
                    tile.setTextViewText(R.id.tile_text, tileRack.substring(i, i + 1));
                    newTileRack.addView(R.id.tile_rack_container, tile);
                    // Only the final tile gets the score: for "CAT" with score "5", i == 2 puts
                    // "5" on the T tile.
                    if(score != null && i == tileRack.length()-1){
                        tile.setTextViewText(R.id.score_text,score);
                        tile.setViewVisibility(R.id.score,View.VISIBLE);
                    }
                }
                newTileRack.setViewVisibility(R.id.tile_rack_container, View.VISIBLE);
                newTileRack.setViewVisibility(R.id.tile_rack_alt_text, View.GONE);
            } else {
                newTileRack.setViewVisibility(R.id.tile_rack_container, View.GONE);
                newTileRack.setViewVisibility(R.id.tile_rack_alt_text, View.VISIBLE);
                newTileRack.setTextViewText(R.id.tile_rack_alt_text, tileRack);
            }
            return newTileRack;

    }
}
