// Stand-in for srgutils' INamedMappingFile (no registry serves srgutils): a tsrg2 file with named columns,
// read by mapping-io.
package net.minecraftforge.srgutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.mappingio.MappingReader;
import net.fabricmc.mappingio.format.MappingFormat;
import net.fabricmc.mappingio.tree.MemoryMappingTree;

public interface INamedMappingFile {

    /**
     * This stub reads only tsrg2 input, while srgutils' loader also accepts tiny v2 mappings.
     */
    static INamedMappingFile load(InputStream is) throws IOException {
        MemoryMappingTree tree = new MemoryMappingTree();
        MappingReader.read(new InputStreamReader(is, StandardCharsets.UTF_8), MappingFormat.TSRG_2_FILE, tree);
        List<String> names = new ArrayList<>();
        names.add(tree.getSrcNamespace());
        names.addAll(tree.getDstNamespaces());
        return new INamedMappingFile() {
            @Override
            public List<String> getNames() {
                return names;
            }

            @Override
            public IMappingFile getMap(String from, String to) {
                return new IMappingFile.TreeMappingFile(tree, tree.getNamespaceId(from), tree.getNamespaceId(to));
            }
        };
    }

    List<String> getNames();

    IMappingFile getMap(String from, String to);
}
