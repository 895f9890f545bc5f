/*
 * Hooks extra reload listeners into Forge's datapack reload, so two loaders plus one inline step
 * run whenever server data is (re)loaded. The inline step re-reads structure metadata and captured
 * structures, then drops several caches that depend on that data.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.api.DatapackStructureLoader;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.special.datapack.DatapackFactionLoader;
import com.example.villagerecruits.structures.meta.CapturedStructures;
import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.production.MinableOres;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DatapackReloadEvents {

    /**
     * The handler is an instance method on a class with no bus annotation, so it only fires once
     * an instance is registered on the Forge event bus.
     */
    @SubscribeEvent
    public void onAddReloadListener(final AddReloadListenerEvent event) {
        event.addListener(new DatapackStructureLoader());
        event.addListener(new DatapackFactionLoader());
        // Structure metadata and captured structures are re-read whenever datapacks reload.
        event.addListener((ResourceManagerReloadListener) rm -> {
            // The meta must be re-read before the cache clears below, so anything rebuilt from
            // those caches afterwards sees the new datapack contents.
            StructureMetaStore.reload(rm);
            CapturedStructures.load();
            // Converted worker types derive from the meta just re-read - drop the memo.
            WorkerStructureProvider.clearConvertedCache();
            // Clearing the caches does no loading here; it only discards old entries so they are
            // recomputed on later use.
            ProductionSiteGeometry.clearCache();
            FirearmArsenal.clearAttachmentCache();
            MinableOres.invalidate();
        });
    }
}
