// Stand-in for srgutils' IMappingFile (no registry serves srgutils): one direction of a mapping-io tree.
package net.minecraftforge.srgutils;

import java.util.Collection;

import net.fabricmc.mappingio.tree.MappingTree;

/**
 * srgutils' IMappingFile declares many more members, such as remapClass, reverse and write, and
 * this stub keeps only class, method and field lookup.
 */
public interface IMappingFile {

    IClass getClass(String original);

    interface IClass {
        String getMapped();

        IMethod getMethod(String name, String desc);

        Collection<? extends IField> getFields();
    }

    interface IMethod {
        String getMapped();
    }

    interface IField {
        String getOriginal();

        String getDescriptor();

        String getMapped();
    }

    record TreeMappingFile(MappingTree tree, int from, int to) implements IMappingFile {

        @Override
        public IClass getClass(String original) {
            MappingTree.ClassMapping cls = tree.getClass(original, from);
            return cls == null ? null : new IClass() {
                @Override
                public String getMapped() {
                    return name(cls);
                }

                @Override
                public IMethod getMethod(String name, String desc) {
                    MappingTree.MethodMapping method = cls.getMethod(name, desc, from);
                    return method == null ? null : () -> name(method);
                }

                @Override
                public Collection<? extends IField> getFields() {
                    return cls.getFields().stream().map(field -> new IField() {
                        @Override
                        public String getOriginal() {
                            return field.getName(from);
                        }

                        @Override
                        public String getDescriptor() {
                            return field.getDesc(from);
                        }

                        @Override
                        public String getMapped() {
                            return name(field);
                        }
                    }).toList();
                }
            };
        }

        private String name(MappingTree.ElementMapping element) {
            String name = element.getName(to);
            return name != null ? name : element.getName(from);
        }
    }
}
