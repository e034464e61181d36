package net.melsanex.wailt;

import net.minecraftforge.fml.common.Mod;

@SuppressWarnings ("unused")
@Mod ("whyamilaggingtho")
public class WhyAmILaggingTho {
}
