/*
 * Serves the Playlist operations from one entry, the first one EntryLoader returns. Methods other
 * than load read the entry field, so load must run first or they throw NullPointerException.
 * Unlike the history list, add ignores its input and merge only updates items when ids match. Only
 * load is synchronized.
 */
package playlist;

import common.ShareCommentItem;

import data.Repository;

import header.HeaderItem;

import java.util.Collections;
import java.util.List;

import media.ReplyToThreadItem;

import model.Entry;

import playback.AudioPlayer;

import render.GlSurfaceContext;

public class SinglePlaylist extends Playlist {

    private Entry entry;
    
    public SinglePlaylist(HeaderItem header, Repository repo, AudioPlayer audio, GlSurfaceContext egl, TextureCache textureCache) {
        super(header, repo, audio, egl, textureCache);
    }
    
    @Override
    public Kind getType() {
        return Kind.SINGLE;
    }
    
    @Override
    public synchronized void load() {
        List<Entry> list = EntryLoader.loadAll();
        // Throws if the loader returns an empty list; entries after the first are ignored.
        this.entry = list.get(0);
        entry.state = state.snapshot();
        for (ReplyToThreadItem musicItem : entry.items) {
            musicItem.load(egl, audio);
        }
    }
    
    @Override
    public void add(Entry entry) {
        // do nothing
    }
    
    @Override
    public void merge(List<Entry> newEntries) {
        final int count = newEntries.size();
        for (int index = 0; index < count; index++) {
            Entry fetchedEntry = newEntries.get(index);
            // Every fetched entry with this id merges its items, so repeated ids merge repeatedly.
            if(entry.id.equals(fetchedEntry.id)) {
                entry.items.merge(fetchedEntry.items);
            }
        }
    }

    @Override
    public void attachListener(ShareCommentItem<ReplyToThreadItem> listener) {
        entry.items.setListener(listener);
        entry.refresh();
    }
    
    @Override
    public void markCurrent() {
        store.setCurrent(entry, true);
    }
    
    @Override
    public boolean isRemovable() {
        // Removability is decided per entry by the store, unlike the history list, which is always
        // removable.
        return store.canRemove(entry);
    }
    
    @Override
    public Entry last() {
        return entry;
    }
    
    @Override
    public Holder createHolder() {
        return holderFor(entry);
    }
   
    @Override
    public List<Entry> copyEntries() {
        // The returned list is immutable and holds null if load has not run.
        return Collections.singletonList(entry);
    }
}
