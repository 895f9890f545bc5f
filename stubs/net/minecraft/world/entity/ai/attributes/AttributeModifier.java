// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeModifier (SRG names kept): an id, name, amount and operation.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {

    /** How a modifier's amount combines with the base value. */
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;

        /** toValue: the number saved in NBT. */
        public int m_22235_() { return ordinal(); }
    }

    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    /** Builds a modifier. */
    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    /** getId. */
    public UUID m_22209_() { return id; }

    /** getName. */
    public String m_22214_() { return name; }

    /** getOperation. */
    public Operation m_22217_() { return operation; }

    /** getAmount. */
    public double m_22218_() { return amount; }
}
