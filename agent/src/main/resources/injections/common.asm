# The blocks that call the agent's callbacks, the same for every game version.
# 'this' is slot 0; the entity, block entity or player a hooked method takes is slot 1.

list server_starting
ALOAD 0
INVOKESTATIC net/melsanex/wailt/callbacks/LifecycleCallbacks onServerStarting (Lnet/melsanex/wailt/api/IMinecraftServer;)V

list server_started
INVOKESTATIC net/melsanex/wailt/callbacks/LifecycleCallbacks onServerStarted ()V

list server_stopping
INVOKESTATIC net/melsanex/wailt/callbacks/LifecycleCallbacks onServerStopping ()V

list server_tick_pre
INVOKESTATIC net/melsanex/wailt/callbacks/ServerTickCallbacks tickPre ()V

list server_tick_post
INVOKESTATIC net/melsanex/wailt/callbacks/ServerTickCallbacks tickPost ()V

list level_tick_pre
INVOKESTATIC net/melsanex/wailt/callbacks/ServerTickCallbacks levelTickPre ()V

list level_tick_post
ALOAD 0
INVOKESTATIC net/melsanex/wailt/callbacks/ServerTickCallbacks levelTickPost (Lnet/melsanex/wailt/api/ILevel;)V

list entity_tick_pre
INVOKESTATIC net/melsanex/wailt/callbacks/EntityCallbacks tickPre ()V

list entity_tick_post
ALOAD 1
INVOKESTATIC net/melsanex/wailt/callbacks/EntityCallbacks tickPost (Lnet/melsanex/wailt/api/IEntity;)V

list block_entity_tick_pre
INVOKESTATIC net/melsanex/wailt/callbacks/BlockEntityCallbacks tickPre ()V

list block_entity_tick_post
ALOAD 1
INVOKESTATIC net/melsanex/wailt/callbacks/BlockEntityCallbacks tickPost (Lnet/melsanex/wailt/api/IBlockEntity;)V

list player_join
ALOAD 1
INVOKESTATIC net/melsanex/wailt/callbacks/PlayerCallbacks onPlayerJoin (Lnet/melsanex/wailt/api/IPlayer;)V

list player_leave
ALOAD 1
INVOKESTATIC net/melsanex/wailt/callbacks/PlayerCallbacks onPlayerLeave (Lnet/melsanex/wailt/api/IPlayer;)V
