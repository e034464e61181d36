# Blocks of the injection tests.
list head
LDC "head"
INVOKESTATIC net/melsanex/wailt/inject/InjectionTest record (Ljava/lang/String;)V

list tail
LDC "tail"
INVOKESTATIC net/melsanex/wailt/inject/InjectionTest record (Ljava/lang/String;)V

list before
LDC "before"
INVOKESTATIC net/melsanex/wailt/inject/InjectionTest record (Ljava/lang/String;)V

list after
LDC "after"
INVOKESTATIC net/melsanex/wailt/inject/InjectionTest record (Ljava/lang/String;)V

list body
LDC "body"
INVOKESTATIC net/melsanex/wailt/inject/InjectionTest record (Ljava/lang/String;)V

list nowhere
LDC "nowhere"

list name_new
LDC "new"
ARETURN
