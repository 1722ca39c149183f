/*
 * Keeps an ordered list of history entries and exposes it through the shared Playlist operations.
 * load replaces the list with what EntryLoader returns and prepares each entry and its items. add
 * appends at the end, while merge folds fetched items into entries with a matching id and puts
 * unmatched entries at the front. markCurrent flags entries by comparing their ids with the last
 * entry's id. Every method that touches the list is synchronized on the instance.
 */
package playlist;

import flipboard.gui.dialog.DialogBuilder;
import common.ShareCommentItem;

import data.Repository;

import header.HeaderItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.ReplyToThreadItem;

import model.Entry;

import playback.AudioPlayer;

import render.GlContext;

public class HistoryPlaylist extends Playlist {

    private List<Entry> entries = new ArrayList<>();
    
    public HistoryPlaylist(HeaderItem header, Repository repo, AudioPlayer audio, GlContext egl, TextureCache textureCache) {
        super(header, repo, audio, egl, textureCache);
    }

    @Override
    public boolean isRemovable() {
        return true;
    }
    
    @Override
    public Kind getType() {
        return Kind.HISTORY;
    }
    
    @Override
    public synchronized void load() {
        // Reassigning the field drops any entries added or merged before this call.
        entries = EntryLoader.loadAll();
        for(Entry entry : entries) {
            entry.state = state.snapshot();
            store.prepare(entry);
            for (ReplyToThreadItem musicItem : entry.items) {
                musicItem.load(egl, audio);
            }
        }
    }
    
    @Override
    public synchronized void markCurrent() {
        // last() throws IndexOutOfBoundsException on an empty list, so this call needs at least
        // one entry.
        long currentId = last().id;
        for(Entry entry : entries) {
            // currentId is boxed to Long for equals, so an entry counts as current only when its
            // id is a Long holding the same value.
            boolean isCurrent = entry.id.equals(currentId);
            store.setCurrent(entry, isCurrent);
        }
    }
    
    @Override
    public synchronized void add(Entry entry) {
        entry.attach(this);
        entries.add(entry);
    }
    
    @Override
    public synchronized void merge(List<Entry> newEntries) {
        // If two existing entries share an id, the later one wins the map slot and receives the
        // merged items.
        Map<Object, Entry> entryMap = new HashMap<>();
        for(Entry entry : entries) {
            entryMap.put(entry.id, entry);
        }

        List<Entry> entriesToInsert = new ArrayList<>();
        final int count = newEntries.size();
        for (int index = 0; index < count; index++) {
            Entry fetchedEntry = newEntries.get(index);
            // Example: existing ids [1, 2] and fetched ids [2, 3, 4]; entry 2 merges its items,
            // and 3 and 4 are inserted to give [3, 4, 1, 2]. Two fetched entries with the same
            // unseen id are both inserted, because the map is not updated here.
            Entry entry = entryMap.get(fetchedEntry.id);
            if(entry != null) {
                // merge
                entry.items.merge(fetchedEntry.items);
            }
            else {
                // insert
                entriesToInsert.add(fetchedEntry);
            }
        }
        
        // if there are new entries, insert them at the front
        if(!DialogBuilder.isEmpty(entriesToInsert))
        entries.addAll(0, entriesToInsert);
    }

    @Override
    public synchronized void attachListener(ShareCommentItem<ReplyToThreadItem> listener) {
        for(Entry entry : entries) {
            entry.items.setListener(listener);
            entry.refresh();
        }
    }
    
    @Override
    public synchronized Entry last() {
        return entries.get(entries.size() - 1);
    }
    
    @Override
    public synchronized Holder createHolder() {
        // Returns null when there are no entries; otherwise the holder is built from the front
        // entry, which is the newest inserted one after a merge.
        return !DialogBuilder.isEmpty(entries) ? holderFor(entries.get(0)) : null;
    }

    @Override
    public synchronized List<Entry> copyEntries() {
        // A shallow copy lets callers iterate without holding the lock, while the Entry objects
        // stay shared.
        return new ArrayList<>(entries);
    } 
}
