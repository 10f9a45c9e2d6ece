/*
 * Serves sketch and folder lists to the UI as LiveData and queues every database write on
 * AsyncTask's serial background executor. A filter key set by filterByFolder passes through
 * filterFolder into a switchMap that picks a sketch query; for an ordinary folder a nested
 * switchMap on isCalendar picks due-date or plain order. Write methods return at once, and their
 * effects are seen through the observed streams. The constructor restores the last filter and sort
 * from default SharedPreferences.
 */
package com.dortatix.vectordrawing.data;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.dortatix.vectordrawing.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class ViewModel1 extends AndroidViewModel {
    private final SketchDAO mSketchDao;
    private final FolderDAO mFolderDao;
    private LiveData<List<SketchWithFolder>> mSketches;
    /**
     * Filter key: "ALL_FOLDERS", "-1" or a folder filename, always posted from a background task
     * by filterByFolder.
     */
    private MutableLiveData<String> filterFolder;
    private MutableLiveData<Integer> sortOrder;
    /**
     * Posted by filterByFolder just before filterFolder; consulted only for an ordinary folder
     * key, never for the two special keys.
     */
    public MutableLiveData<Boolean> isCalendar;
    private LiveData<List<Folder>> mFolders;
    public final static Integer SORT_MODIFIED=0;
    public final static Integer SORT_CREATED=1;
    public ViewModel1(@NonNull Application application) {
        super(application);
        AppDatabase db=AppDatabase.getAppDatabase(application);
        filterFolder=new MutableLiveData<>();
        sortOrder=new MutableLiveData<>();
        isCalendar=new MutableLiveData<>();
        mSketchDao=db.sketchDAO();
        mFolderDao=db.folderDAO();
        // switchMap drops the previous query each time a key arrives, so observers of mSketches
        // see only the latest folder's rows.
        mSketches= Transformations.switchMap(filterFolder, new Function<String, LiveData<List<SketchWithFolder>>>() {
            @Override
            public LiveData<List<SketchWithFolder>> apply(String folderFilename) {
                if("ALL_FOLDERS".equals(folderFilename))
                    return mSketchDao.loadAllModified2();
                if("-1".equals(folderFilename))
                    return mSketchDao.loadSketchesWoFolders2();
                // A fresh inner switchMap is built for each folder key; it emits once isCalendar
                // holds a value, ordering by due date when true.
                return Transformations.switchMap(isCalendar, new Function<Boolean, LiveData<List<SketchWithFolder>>>() {
                    @Override
                    public LiveData<List<SketchWithFolder>> apply(Boolean input) {
                        if(input)
                        return mSketchDao.loadSketchesByFolderSortByDueDate2(folderFilename);
                        return mSketchDao.loadSketchesByFolder2(folderFilename);
                    }
                });
            }
        });
        mFolders=mFolderDao.loadAll();
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(application);
        // filterByFolder is asynchronous, so mSketches emits nothing until its task posts the key.
        filterByFolder(prefs.getString("lastTag","ALL_FOLDERS"));
        changeSort(prefs.getInt("lastSort",2));
    }
    public LiveData<List<SketchWithFolder>> getSketches(){
        return mSketches;
    }
    /**
     * Ignores names that load as a folder, and the "ALL_FOLDERS" key. A new row takes dateModified
     * as its due, modified and created date. assignTag is queued behind this task on the serial
     * executor, so its lookup finds a row saved here.
     */
    public void updateSketch(String filename, Date dateModified, String folderFilename){
        AsyncTask.execute(() -> {
            if ((mFolderDao.load(filename)==null) && (!filename.equals("ALL_FOLDERS"))) {//not folder
                if (mSketchDao.load2(filename) == null) {
                    Sketch sketch = new Sketch();
                    sketch.filename = filename;
                    sketch.due=dateModified;
                    sketch.modified=dateModified;
                    sketch.created=dateModified;
                    mSketchDao.save(sketch);
                } else {
                    mSketchDao.update(filename, dateModified);
                }
                if(folderFilename!=null) {
                    assignTag(filename,folderFilename);
                }
            }
        });
    }
    public void updateDueDate(String filename, Date dueDate) {
        AsyncTask.execute(() -> {
            mSketchDao.updateDueDate(filename,dueDate);
        });
    }
    public void deleteSketch(String filename){
        AsyncTask.execute(() -> {
            mSketchDao.delete(filename);
        });
    }
    /**
     * Reconciles sketch rows with the .vector files in the default root, whose path is read on the
     * calling thread because it needs the activity. Names matching a folder are set aside, and
     * matches with sketch rows cancel out: files {a,b,c}, folders {c} and rows {a,d} leave b for
     * updateNThumb and d for deleteSketch.
     */
    public void syncFiles(AppCompatActivity activity){
        String defaultFolder=Utils.getDefaultRootFolder(activity);
        AsyncTask.execute(() -> {
            List<String> existingFiles=new ArrayList<>();
            File root=new File(defaultFolder);
            FilenameFilter filter= new FilenameFilter() {
                @Override
                public boolean accept(File dir, @NonNull String name) {
                    return name.endsWith(".vector");
                }
            };
            // listFiles gives null if the root is not a directory or cannot be read; the name list
            // then stays empty and every sketch row is deleted.
            File[] files = root.listFiles(filter);
            if(files!=null) {
                for (File f : files) {
                    String filename = f.getName();
                    // Cuts at the first ".vector", so "plan.vector" becomes "plan".
                    existingFiles.add(filename.substring(0, filename.indexOf(".vector")));
                }
            }
            List<Folder> existingFolders=mFolderDao.loadAll2();
            if(existingFolders!=null) {
                // i advances only when nothing was removed, since remove(i) shifts the next name
                // into slot i; duplicates pair off one to one.
                for (int i = 0; i < existingFiles.size(); ) {
                    boolean removed=false;
                    for (int j = 0; j < existingFolders.size(); j++) {
                        if (existingFiles.get(i).equals(existingFolders.get(j).filename)) {
                            existingFiles.remove(i);
                            existingFolders.remove(j);
                            removed = true;
                            break;
                        }
                    }
                    if(!removed)i++;
                }
            }
            List<Sketch> existingDbEntries=mSketchDao.loadAll2();
            if(existingDbEntries==null)existingDbEntries=new ArrayList<>();

            for (int i = 0; i < existingFiles.size(); ) {
                boolean removed=false;
                for(int j=0;j<existingDbEntries.size();j++){
                    if(existingFiles.get(i).equals(existingDbEntries.get(j).filename)){
                        existingFiles.remove(i);
                        existingDbEntries.remove(j);
                        removed=true;
                        break;
                    }
                }
                // !removed is tested first so get(i) is skipped after a removal that may have left
                // i past the end.
                if(!removed&&existingFiles.get(i).equals("ALL_FOLDERS")) {
                    existingFiles.remove(i);
                    removed=true;
                }
                if(!removed)i++;
            }
            for(String filename:existingFiles){
                Sketch.updateNThumb(defaultFolder,filename,new Date(new File(defaultFolder, filename +".vector").lastModified()),this);
            }
            // Folder rows without a file are left alone; only sketch rows are deleted, each as its
            // own queued task.
            for(Sketch sk:existingDbEntries){
                deleteSketch(sk.filename);
            }
        });
    }
    public LiveData<Sketch> getSketch(String filename){
        return mSketchDao.load(filename);
    }
    /**
     * Both values are posted from a background task because the calendar flag needs a query;
     * posting isCalendar first means the nested switchMap already sees the new flag when the key
     * arrives.
     */
    public void filterByFolder(String folderFilename){
        AsyncTask.execute(() -> {
            isCalendar.postValue(mFolderDao.isCalendar(folderFilename));
            filterFolder.postValue(folderFilename);
        });
    }
    /**
     * Uses setValue, so call this only on the main thread.
     */
    public void changeSort(final Integer sort){
        sortOrder.setValue(sort);
    }
    /**
     * "ALL_FOLDERS", or a folder name equal to the sketch's own filename, writes -1L instead of a
     * folder id; otherwise an unknown sketch or folder changes nothing.
     */
    public void assignTag(String sketchFilename, String folderFilename){
        AsyncTask.execute(() -> {
            if("ALL_FOLDERS".equals(folderFilename)) {
                mSketchDao.updateFolder(sketchFilename,-1L);
            } else {
                Sketch sketch=mSketchDao.load2(sketchFilename);
                if(sketch==null)return;
                if(folderFilename.equals(sketch.filename)){
                    mSketchDao.updateFolder(sketchFilename,-1L);
                }else {
                    Folder folder = mFolderDao.load(folderFilename);
                    if (folder != null) {
                        mSketchDao.updateFolder(sketchFilename, folder.id);
                    }
                }
            }
        });
    }
    public LiveData<List<Folder>> getFolders(){
        return mFolders;
    }
    public void addFolder(){
     AsyncTask.execute(()->{
        Folder folder=new Folder();
        // The name comes from the drawingsketch package's Utils, not the imported one.
        folder.filename= com.dortatix.drawingsketch.Utils.generateNewDrawingName();
        // With a highest sequence of 4 the new folder gets sequence 5 and label "T5".
        folder.sequence=mFolderDao.getMaxSequence()+1;
        folder.text="T"+folder.sequence;
        mFolderDao.save(folder);
    });
    }
    public void removeFolder(String filename){
        AsyncTask.execute(()->{
            mFolderDao.delete(filename);
        });
    }
    public void changeFolderCalendar(String filename,boolean calendar){
        AsyncTask.execute(()->{
            mFolderDao.changeCalendar(filename,calendar);
        });
    }
    /**
     * The folder keeps the sketch's filename, so syncFiles then treats that .vector file as a
     * folder; the sketch row is removed by a second queued task.
     */
    public void convertSketch2Folder(String filename){
        AsyncTask.execute(()->{
        Folder folder=new Folder();
        folder.filename=filename;
        folder.sequence=mFolderDao.getMaxSequence()+1;
        mFolderDao.save(folder);
        deleteSketch(filename);
    });
    }
    public void changeFolderColor(String filename, int color){
        AsyncTask.execute(()->{
            mFolderDao.changeColor(filename,color);
        });
    }
    /**
     * Queries on the caller's thread and returns a plain list. The window runs from the given
     * millisecond to the same local time one day later, which Joda makes 23 or 25 hours across a
     * daylight-saving shift.
     */
    public List<SketchWithFolder> findSketches(long date){
        Date d1=new Date(date);
        Date d2=new DateTime(date).plusDays(1).toDate();
        return mSketchDao.loadForDate2(d1,d2);
    }
}
