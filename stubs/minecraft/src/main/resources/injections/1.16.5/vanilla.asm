# Stand-in for Minecraft: the 1.16.5 stand-in server's injection blocks (format: see the ChickenASM stand-in's ASMReader).

list profile_get_name
ALOAD 0
INVOKEVIRTUAL com/mojang/authlib/GameProfile getName ()Ljava/lang/String;
ARETURN

list server_schedule_task
ALOAD 0
ALOAD 1
INVOKEVIRTUAL net/minecraft/server/MinecraftServer execute (Ljava/lang/Runnable;)V
RETURN

list server_get_players
ALOAD 0
INVOKEVIRTUAL net/minecraft/server/MinecraftServer getPlayerList ()Lnet/minecraft/server/players/PlayerList;
INVOKEVIRTUAL net/minecraft/server/players/PlayerList getPlayers ()Ljava/util/List;
ARETURN

list server_get_profile
ALOAD 0
INVOKEVIRTUAL net/minecraft/server/MinecraftServer getProfileCache ()Lnet/minecraft/server/players/GameProfileCache;
ALOAD 1
INVOKEVIRTUAL net/minecraft/server/players/GameProfileCache get (Ljava/util/UUID;)Lcom/mojang/authlib/GameProfile;
ARETURN

list init_server
INVOKEVIRTUAL net/minecraft/server/MinecraftServer initServer ()Z

list level_ident
ALOAD 0
INVOKEVIRTUAL net/minecraft/server/level/ServerLevel dimension ()Lnet/minecraft/resources/ResourceLocation;
ARETURN

list level_entity_count
ALOAD 0
GETFIELD net/minecraft/server/level/ServerLevel entitiesById Ljava/util/Map;
INVOKEINTERFACE java/util/Map size ()I
IRETURN

list level_entities
ALOAD 0
GETFIELD net/minecraft/server/level/ServerLevel entitiesById Ljava/util/Map;
INVOKEINTERFACE java/util/Map values ()Ljava/util/Collection;
ARETURN

list tile_level
ALOAD 0
GETFIELD net/minecraft/world/level/block/entity/BlockEntity level Lnet/minecraft/server/level/ServerLevel;
ARETURN

list tile_ident
ALOAD 0
GETFIELD net/minecraft/world/level/block/entity/BlockEntity type Lnet/minecraft/resources/ResourceLocation;
ARETURN

list tile_x
ALOAD 0
GETFIELD net/minecraft/world/level/block/entity/BlockEntity x I
IRETURN

list tile_y
ALOAD 0
GETFIELD net/minecraft/world/level/block/entity/BlockEntity y I
IRETURN

list tile_z
ALOAD 0
GETFIELD net/minecraft/world/level/block/entity/BlockEntity z I
IRETURN

list entity_level
ALOAD 0
GETFIELD net/minecraft/world/entity/Entity level Lnet/minecraft/server/level/ServerLevel;
ARETURN

list entity_ident
ALOAD 0
INVOKEVIRTUAL net/minecraft/world/entity/Entity getType ()Lnet/minecraft/resources/ResourceLocation;
ARETURN

list entity_uuid
ALOAD 0
INVOKEVIRTUAL net/minecraft/world/entity/Entity getUUID ()Ljava/util/UUID;
ARETURN

list entity_block_x
ALOAD 0
INVOKEVIRTUAL net/minecraft/world/entity/Entity getX ()D
INVOKESTATIC java/lang/Math floor (D)D
D2I
IRETURN

list entity_block_y
ALOAD 0
INVOKEVIRTUAL net/minecraft/world/entity/Entity getY ()D
INVOKESTATIC java/lang/Math floor (D)D
D2I
IRETURN

list entity_block_z
ALOAD 0
INVOKEVIRTUAL net/minecraft/world/entity/Entity getZ ()D
INVOKESTATIC java/lang/Math floor (D)D
D2I
IRETURN

list item_context
ALOAD 0
GETFIELD net/minecraft/world/entity/item/ItemEntity item Lnet/minecraft/world/item/ItemStack;
GETFIELD net/minecraft/world/item/ItemStack item Lnet/minecraft/resources/ResourceLocation;
ARETURN

list player_get_profile
ALOAD 0
INVOKEVIRTUAL net/minecraft/server/level/ServerPlayer getGameProfile ()Lcom/mojang/authlib/GameProfile;
ARETURN

list entity_tick
INVOKEVIRTUAL net/minecraft/world/entity/Entity tick ()V
