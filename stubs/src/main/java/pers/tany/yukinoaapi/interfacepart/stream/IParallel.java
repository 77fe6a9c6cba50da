// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.interfacepart.stream;

import java.util.List;
import java.util.stream.Stream;

public interface IParallel {
    static <T> Stream<T> parallel(List<T> list) {
        return list.parallelStream();
    }
}
