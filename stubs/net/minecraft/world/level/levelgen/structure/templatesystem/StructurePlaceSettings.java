// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings (SRG names kept): how a template is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Placement settings (no rotation or mirroring is asked for by the callers). */
public class StructurePlaceSettings {
    private boolean ignoreEntities;
    private boolean knownShape;
    private boolean keepLiquids = true;
    private boolean finalizeEntities;

    /** setIgnoreEntities */
    public StructurePlaceSettings m_74392_(boolean v) {
        this.ignoreEntities = v;
        return this;
    }

    /** setKnownShape */
    public StructurePlaceSettings m_74405_(boolean v) {
        this.knownShape = v;
        return this;
    }

    /** setKeepLiquids */
    public StructurePlaceSettings m_163782_(boolean v) {
        this.keepLiquids = v;
        return this;
    }

    /** setFinalizeEntities */
    public StructurePlaceSettings m_74402_(boolean v) {
        this.finalizeEntities = v;
        return this;
    }
}
