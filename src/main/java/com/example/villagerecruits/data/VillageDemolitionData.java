/*
 * Keeps a list of queued demolition jobs in one saved-data store, each job holding its boxes and
 * how far the work through them has got. get reaches the store through the level's server, so
 * callers share the same jobs list regardless of which level they pass. m_7176_ writes each job as
 * a compound with its center, faction, cursors, center flag and a list of int arrays. load
 * rebuilds the jobs from those compounds in the same order.
 */
package com.example.villagerecruits.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World saved-data holding queued demolition jobs.
 *
 * Persisted under "villagerecruits_demolitions" on the overworld so jobs survive
 * server restarts.
 */
public class VillageDemolitionData extends SavedData {

    /**
     * One queued demolition job: its center column, owning faction, the
     * six-int boxes to clear and the progress cursors through them.
     */
    public static class Job {
        public final int cx, cz;
        public final String factionId;
        public final java.util.List<int[]> boxes;
        /**
         * boxIndex and colIndex are the progress cursors; both are saved and restored, and they
         * start at 0 for a new job.
         */
        public int boxIndex;
        public int colIndex;
        /**
         * stall is not written by m_7176_, so after a reload it starts again at 0.
         */
        public int stall;
        public boolean centerCleared;

        public Job(int cx, int cz, String factionId, java.util.List<int[]> boxes) {
            this.cx = cx; this.cz = cz; this.factionId = factionId; this.boxes = boxes;
        }
    }

    private static final String DATA_NAME = "villagerecruits_demolitions";
    /**
     * load appends jobs in saved order, so list positions survive a round trip.
     */
    public final java.util.List<Job> jobs = new java.util.ArrayList<>();

    public VillageDemolitionData() {}

    public static VillageDemolitionData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(VillageDemolitionData::load, VillageDemolitionData::new, DATA_NAME);
    }

    public static VillageDemolitionData load(CompoundTag tag) {
        VillageDemolitionData data = new VillageDemolitionData();
        ListTag list = tag.m_128437_("Jobs", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            java.util.List<int[]> boxes = new java.util.ArrayList<>();
            // Only int-array entries are read, and an array whose length isn't 6 is dropped, so a
            // reloaded job can hold fewer boxes than were saved.
            ListTag bl = e.m_128437_("Boxes", 11);
            for (int j = 0; j < bl.size(); j++) {
                int[] arr = ((net.minecraft.nbt.IntArrayTag) bl.get(j)).m_128648_();
                if (arr.length == 6) boxes.add(arr);
            }
            // Progress cursors and the center-cleared flag are restored so a
            // reload resumes the job where it stopped.
            Job job = new Job(e.m_128451_("CX"), e.m_128451_("CZ"), e.m_128461_("Faction"), boxes);
            job.boxIndex = e.m_128451_("BoxIndex");
            job.colIndex = e.m_128451_("ColIndex");
            job.centerCleared = e.m_128471_("CenterCleared");
            data.jobs.add(job);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Job job : this.jobs) {
            CompoundTag e = new CompoundTag();
            e.m_128405_("CX", job.cx);
            e.m_128405_("CZ", job.cz);
            // A null faction is written as an empty string, so after a reload factionId is an
            // empty string, not null.
            e.m_128359_("Faction", job.factionId == null ? "" : job.factionId);
            e.m_128405_("BoxIndex", job.boxIndex);
            e.m_128405_("ColIndex", job.colIndex);
            e.m_128379_("CenterCleared", job.centerCleared);
            ListTag bl = new ListTag();
            // Each box is stored as its own int array, the form load casts back before checking
            // its length.
            for (int[] b : job.boxes)
                bl.add(new net.minecraft.nbt.IntArrayTag(b));
            e.m_128365_("Boxes", bl);
            list.add(e);
        }
        tag.m_128365_("Jobs", list);
        return tag;
    }
}
