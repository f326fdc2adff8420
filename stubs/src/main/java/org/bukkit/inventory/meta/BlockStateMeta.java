// Stand-in for the Paper server API (not the real server): the block state an item carries, e.g. a
// shield's banner face.
package org.bukkit.inventory.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bukkit.DyeColor;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockState;

public class BlockStateMeta extends ItemMeta {
    private Banner state;
    /** Whether a state was set (a shield decorated with a banner), not the blank default. */
    private boolean hasState;

    public BlockStateMeta(Banner state) {
        this.state = state;
    }

    /** A copy; changes take effect through setBlockState. */
    public BlockState getBlockState() { return state.copy(); }

    public boolean hasBlockState() { return hasState; }

    public void setBlockState(BlockState blockState) {
        this.state = ((Banner) blockState).copy();
        this.hasState = true;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeUTF(state.getBaseColor().name());
        BannerMeta.writePatterns(out, state.getPatterns());
        out.writeBoolean(hasState);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        super.read(in);
        state.setBaseColor(DyeColor.valueOf(in.readUTF()));
        state.setPatterns(BannerMeta.readPatterns(in));
        hasState = in.readBoolean();
    }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta copy = (BlockStateMeta) super.clone();
        copy.state = state.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof BlockStateMeta meta && meta.state.equals(state);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + state.hashCode();
    }
}
