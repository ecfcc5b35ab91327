// Stand-in for ModLauncher's transformation service API, which is not served here: the members this project calls.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment env, Set<String> otherServices);

    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();
}
