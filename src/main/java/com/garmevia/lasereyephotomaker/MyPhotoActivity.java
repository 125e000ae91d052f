/*
 * Shows the images in the app's own folder under the shared Pictures directory as a two-column
 * grid, and lets the user open one in PreviewActivity or select several and delete them.
 * loadPhotos rebuilds photoPaths and selectedStates off the main thread and attaches a fresh
 * PhotoAdapter. Those two parallel lists and selectedCount hold the selection state that the click
 * handlers, the adapter and updateSelectAllIcon share, and selection mode is shown by selectLayout
 * being visible. On Android R and later, deleting goes through a system MediaStore request
 * answered in onActivityResult; on older versions files are removed directly. Either way the
 * screen then leaves selection mode and reloads the grid.
 */
package com.garmevia.lasereyephotomaker;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.bumptech.glide.Glide;
import com.garmevia.lasereyephotomaker.utils.GarmeViaUtils;
import com.garmevia.lasereyephotomaker.utils.ResultLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyPhotoActivity extends AppCompatActivity {
    ImageView backButton,selectButton,selectAllButton,deleteAllButton;
    LinearLayout selectLayout;
    TextView emptyText;
    RecyclerView recyclerView;
    ArrayList<String> photoPaths;
    /**
     * Parallel to photoPaths by index: entry j says whether photoPaths.get(j) is ticked, and
     * loadPhotos replaces both lists together.
     */
    ArrayList<Boolean> selectedStates;
    /**
     * Kept in step with selectedStates by the toggle, select and select-all handlers;
     * updateSelectAllIcon compares it with the list size instead of counting ticks.
     */
    int selectedCount=0;
    ResultLauncher<Intent, ActivityResult> photoLauncher;
    private MaxAdView bannerAd;
    /**
     * lastClickTime and clickBlocked together debounce clicks: a click is dropped only when it
     * comes within 500 ms of the last handled one while clickBlocked is still true.
     */
    private long lastClickTime=0;
    private boolean clickBlocked=false;
    /**
     * Reloads the grid only when the preview returned RESULT_OK under id 101, the id
     * onPreviewResult passes; any other result leaves the grid as it is.
     */
    @SuppressLint("StaticFieldLeak")
   private void handleEditResult(ActivityResult result,int id){
       if(result.getResultCode()==RESULT_OK){
           if(id==101){
               loadPhotos();
           }
       }
   }



  /**
   * Scans the folder on an AsyncTask so file listing stays off the main thread, while a
   * non-cancelable progress dialog covers the screen until onPostExecute swaps in the new lists.
   */
  @SuppressLint("StaticFieldLeak")
  private void loadPhotos(){
      new AsyncTask<Void,Void,Void>(){
          ProgressDialog progressDialog;
          // Filled in the background and handed to the grid only in onPostExecute, so the
          // attached adapter keeps reading the lists it shows until then.
          ArrayList<String> foundPaths=new ArrayList<>();
          ArrayList<Boolean> foundStates=new ArrayList<>();
          @Override
          protected void onPreExecute() {
              super.onPreExecute();
              progressDialog=new ProgressDialog(MyPhotoActivity.this);
              progressDialog.setMessage("Please wait");
              progressDialog.setCancelable(false);
              progressDialog.show();
          }

          @Override
          protected Void doInBackground(Void... voids) {
              // The folder path joins the external storage root, the standard Pictures directory
              // name and the app_name string resource.
              String parentPath= Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Environment.DIRECTORY_PICTURES;
              File myPhotoFolder=new File(parentPath+"/"+getResources().getString(R.string.app_name));
              // Creates the folder on first run so an empty gallery shows the empty text.
              myPhotoFolder.mkdirs();
              // listFiles() returns null if the path cannot be read as a directory, which also
              // shows as an empty gallery.
              File[] photoFiles=myPhotoFolder.listFiles();
              if(photoFiles!=null) {
                  for (File photoFile : photoFiles) {
                      foundPaths.add(photoFile.getAbsolutePath());
                      foundStates.add(false);
                  }
                  // Only the paths are reordered; the states stay all false, so the parallel
                  // lists still line up because every state starts unticked.
                  Collections.sort(foundPaths, String::compareTo);
                  Collections.reverse(foundPaths);
              }
              return null;
          }

          @Override
          protected void onPostExecute(Void voids) {
              super.onPostExecute(voids);
              progressDialog.dismiss();
              // The lists are swapped and a new adapter is set here on the main thread, because
              // getItemCount and onBindViewHolder read these fields directly.
              photoPaths=foundPaths;
              selectedStates=foundStates;
              recyclerView.setAdapter(new PhotoAdapter());
              // An empty folder also hides the select button, so selection mode cannot be entered
              // with nothing to select.
              if(photoPaths.isEmpty()){
                  selectButton.setVisibility(View.GONE);
                  recyclerView.setVisibility(View.GONE);
                  emptyText.setVisibility(View.VISIBLE);
              }else{
                  selectButton.setVisibility(View.VISIBLE);
                  emptyText.setVisibility(View.GONE);
                  recyclerView.setVisibility(View.VISIBLE);
              }
          }
      }.execute();
  }
    /**
     * Runs from the confirmation dialog's Yes button. Above Q, that is R and later, it collects a
     * MediaStore URI for each ticked index and passes them to requestDelete, whose outcome arrives
     * in onActivityResult. On older versions it deletes each ticked file itself and finishes at
     * once.
     */
    private void deleteSelected(DialogInterface dialogInterface, int i) {
    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q){
        List<Uri> urlList=new ArrayList<>();
        for(int j=0;j<selectedStates.size();j++){
            if(selectedStates.get(j)){
              urlList.add(getMediaUri(this,new File(photoPaths.get(j))));
            }
        }
        requestDelete(urlList);
    }
    else {
        for(int j=0;j<selectedStates.size();j++){
            if(selectedStates.get(j)){
                new File(photoPaths.get(j)).delete();
            }
        }
        Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
        // Clearing clickBlocked lets the simulated back click pass the debounce; back then leaves
        // selection mode and clears the ticks before loadPhotos refreshes.
        clickBlocked=false;
        backButton.callOnClick();
        loadPhotos();
    }
    }
    /**
     * Shared listener for the four toolbar views. Guard example: a handled click at 10,000 ms sets
     * clickBlocked; a click at 10,300 ms is dropped because 300 < 500, and one at 10,600 ms runs.
     */
    private void handleClick(View view) {
            if(SystemClock.elapsedRealtime()-lastClickTime<500&&clickBlocked){
                return;
            }
            lastClickTime=SystemClock.elapsedRealtime();
            clickBlocked=true;
            if(view==backButton){
                onBackPressed();
            }else if(view==selectButton){
                // Entering selection mode resets selectedCount and redraws every cell, so each
                // cell's toggle and overlay appear.
                selectButton.setVisibility(View.GONE);
                selectLayout.setVisibility(View.VISIBLE);
                selectedCount=0;
                updateSelectAllIcon();
                recyclerView.getAdapter().notifyDataSetChanged();
            }else if(view==selectAllButton){
                clickBlocked=false;
                // Tag "0" means not everything is ticked, so the tap ticks all; tag "1" means all
                // are ticked, so it clears all. Both reads happen before updateSelectAllIcon
                // changes the tag.
                if(selectAllButton.getTag().toString().equals("0")){
                    selectedCount=photoPaths.size();
                }else{
                    selectedCount=0;
                }
                for(int i=0;i<selectedStates.size();i++){
                    selectedStates.set(i,selectAllButton.getTag().toString().equals("0"));
                }
                updateSelectAllIcon();
                recyclerView.getAdapter().notifyDataSetChanged();
            }else if(view==deleteAllButton){
                // The dialog appears only when at least one photo is ticked, and its wording is
                // plural when selectedCount is above one.
                if(selectedStates.contains(true)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    String text;
                    if(selectedCount>1){
                        text="all selected photos?";
                    }else{
                        text="photo?";
                    }
                    builder.setMessage("Are you sure you want to delete " + text);
                    builder.setPositiveButton("Yes", (dialogInterface, i) -> {
                        deleteSelected(dialogInterface, i);
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                }else{
                    Toast.makeText(this, "Please select a photo", Toast.LENGTH_SHORT).show();
                }
            }
    }
    private View.OnClickListener createClickListener() {
            return it -> handleClick(it);
    }
    /**
     * Reads photoPaths, selectedStates and selectLayout straight from the activity, so each change
     * to them is followed by notifyDataSetChanged.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        /**
         * Only the last cell gets a 6 dp bottom margin: with 5 photos, position 4 gets it and
         * positions 0 to 3 get 0, which also resets recycled cells.
         */
        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            ((RelativeLayout.LayoutParams)holder.frameLayout.getLayoutParams()).bottomMargin=(position==photoPaths.size()-1)?GarmeViaUtils.dpToPx(6):0;
            Glide.with(MyPhotoActivity.this).load(photoPaths.get(position)).into(holder.photoImage);
            // Toggle and overlay copy selectLayout's visibility, so they show exactly while
            // selection mode is on.
            holder.toggleButton.setVisibility(selectLayout.getVisibility());
            holder.overlayImage.setVisibility(selectLayout.getVisibility());
            holder.toggleButton.setImageResource(selectedStates.get(position)?R.drawable.select: R.drawable.unselect);
            holder.previewButton.setOnClickListener(it->onPhotoClicked(holder,position,it));
            holder.toggleButton.setOnClickListener(it->onSelectToggled(position,it));
        }


        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_photo,parent,false);
            return new PhotoViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return photoPaths.size();
        }

        /**
         * In selection mode a tap on the photo acts as a tap on its toggle. Otherwise it passes
         * the same 500 ms debounce and opens PreviewActivity with the path in extra "p1"; the
         * result comes back through onPreviewResult.
         */
        private void onPhotoClicked(PhotoViewHolder holder, int position,
                                    View it) {
            if(holder.toggleButton.getVisibility()==View.VISIBLE){
                holder.toggleButton.callOnClick();
                return;
            }
            if(SystemClock.elapsedRealtime()-lastClickTime<500&&clickBlocked){
                return;
            }
            lastClickTime=SystemClock.elapsedRealtime();
            clickBlocked=true;
            Intent previewIntent=new Intent(MyPhotoActivity.this,PreviewActivity.class);
            previewIntent.putExtra("p1",photoPaths.get(position));
            photoLauncher.launch(previewIntent,this::onPreviewResult);
        }

        /**
         * Flips one tick and moves selectedCount the same way. With 3 photos, ticking 2 gives a
         * count of 2 and the select-all icon stays unselected; ticking the third makes the count
         * equal the size, so tag "1" is set.
         */
        private void onSelectToggled(int position,
                                    View it) {
            selectedStates.set(position,!selectedStates.get(position));
            if(selectedStates.get(position)){
                selectedCount++;
            }else{
                selectedCount--;
            }
            updateSelectAllIcon();
            notifyDataSetChanged();
        }
            /**
             * Sizes each cell's frame once, when the holder is created: height is half the screen
             * width minus dpToPx(12), matching the two-column grid. On a 1080 px wide screen that
             * is 540 px minus the converted 12 dp.
             */
            private class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView photoImage,overlayImage,previewButton,toggleButton;
            FrameLayout frameLayout;
            public PhotoViewHolder(View itemView){
                super(itemView);
                frameLayout=itemView.findViewById(R.id.fl1);
                photoImage=itemView.findViewById(R.id.iv1);
                overlayImage=itemView.findViewById(R.id.iv2);
                previewButton=itemView.findViewById(R.id.iv3);
                toggleButton=itemView.findViewById(R.id.ivToggle);
                int imageWidth=getResources().getDisplayMetrics().widthPixels/2;
                int imageHeight=imageWidth-GarmeViaUtils.dpToPx(12);
                frameLayout.getLayoutParams().height=imageHeight;
            }

        }
        /**
         * PreviewActivity sets RESULT_OK after a delete, so this reloads the grid.
         */
        private void onPreviewResult(ActivityResult it) {
            handleEditResult(it,101);
        }

    }
    /**
     * Asks the system to show its own delete confirmation for the given URIs; request code 102
     * routes the answer to onActivityResult. If sending fails, the exception is swallowed and the
     * grid stays unchanged.
     */
    private void requestDelete(List<Uri> listUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent deleteIntent = MediaStore.createDeleteRequest(this.getContentResolver(),listUri);
            try {
                    startIntentSenderForResult(deleteIntent.getIntentSender(), 102, null,
                            0, 0, 0);
            } catch (IntentSender.SendIntentException ignored) {

            }
        }
    }
   /**
    * Sets both the icon and the tag that handleClick reads: tag "1" only when every photo is
    * ticked, otherwise "0". With an empty list 0 equals 0, so the tag is "1".
    */
   private void updateSelectAllIcon(){
        if(selectedCount==selectedStates.size()){
            selectAllButton.setTag("1");
            selectAllButton.setImageResource(R.drawable.select);
        }else{
            selectAllButton.setTag("0");
            selectAllButton.setImageResource(R.drawable.unselect);
        }
   }
    /**
     * Finds the MediaStore row whose DATA column equals the absolute path and builds its URI from
     * _ID, e.g. id 42 gives the images URI with /42 appended. With no row, it inserts one if the
     * file exists and returns the new URI; otherwise it returns null.
     */
    public Uri getMediaUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        }else {
            if (cursor != null) cursor.close();
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    return null;
    }
    /**
     * Adds a full-width banner, banner_height tall, to ad_view_container and starts loading it.
     * The listener callbacks are empty, so a failed load or display leaves the container as it is.
     */
    public void loadBannerAd() {
        bannerAd=new MaxAdView(getResources().getString(R.string.app_id_banner_applovin),this);
        bannerAd.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdHidden(MaxAd ad) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            }

        });

        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int height = getResources().getDimensionPixelSize(R.dimen.banner_height);
        bannerAd.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        ViewGroup adViewContainer = findViewById(R.id.ad_view_container);
        adViewContainer.addView(bannerAd);
        bannerAd.loadAd();
    }
    /**
     * Code 102 is requestDelete's system dialog. On RESULT_OK this runs the same toast,
     * leave-selection and reload steps as the older branch of deleteSelected; a cancelled request
     * keeps the ticks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==102&&resultCode==RESULT_OK){
            Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
            clickBlocked=false;
            backButton.callOnClick();
            loadPhotos();
        }
    }
    /**
     * In selection mode, back only leaves that mode and clears all ticks; selectedCount is reset
     * later, by the select button. Outside selection mode the activity closes normally.
     */
    @Override
    public void onBackPressed() {
        if(selectLayout.getVisibility()==View.VISIBLE){
            selectLayout.setVisibility(View.GONE);
            selectButton.setVisibility(View.VISIBLE);
            for(int i=0;i<selectedStates.size();i++){
                selectedStates.set(i,false);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }else{
            super.onBackPressed();
        }
    }
    /**
     * setContentView precedes loadBannerAd because the banner attaches to a view from this layout.
     * loadPhotos runs last because its onPostExecute uses the views assigned above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_photo);
        loadBannerAd();
        photoLauncher=ResultLauncher.register(this);
        backButton=findViewById(R.id.ivBack);
        selectButton=findViewById(R.id.ivSelect);
        selectLayout=findViewById(R.id.llSelect);
        selectAllButton=findViewById(R.id.ivSelectAll);
        deleteAllButton=findViewById(R.id.ivDeleteAll);
        emptyText=findViewById(R.id.tvEmpty);
        recyclerView=findViewById(R.id.rcMyPhoto);
        recyclerView.setLayoutManager(new GridLayoutManager(this,2));
        backButton.setOnClickListener(createClickListener());
        selectButton.setOnClickListener(createClickListener());
        selectAllButton.setOnClickListener(createClickListener());
        deleteAllButton.setOnClickListener(createClickListener());
        loadPhotos();
    }
}
