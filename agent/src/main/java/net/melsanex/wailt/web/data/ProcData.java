/*
 * Takes a snapshot of the current process's status by reading the Linux /proc/self/stat file once,
 * in the constructor. The process id and command name are cut out around the parenthesised name.
 * The rest is split on spaces and matched to Stat constants by position, keeping only those marked
 * useful, all as raw strings. If the file can't be read, the map stays empty.
 */
package net.melsanex.wailt.web.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumMap;

public class ProcData implements Data
{

    /**
     * Keys are missing for fields flagged as not useful, for fields past the end of the line, and
     * for all fields when the read failed.
     */
    public final EnumMap<Stat, String> stat;

    public ProcData()
    {
        stat = parseProcStat();
    }

    private static EnumMap<Stat, String> parseProcStat()
    {
        EnumMap<Stat, String> stat = new EnumMap<>(Stat.class);

        try
        {
            String statContent = new String(Files.readAllBytes(Paths.get("/proc/self/stat")), StandardCharsets.UTF_8);
            int nameStart = statContent.indexOf('(');
            int nameEnd = statContent.indexOf(')');
            stat.put(Stat.PID, statContent.substring(0, nameStart).trim());
            stat.put(Stat.COMM, statContent.substring(nameStart + 1, nameEnd).trim());
            // Skipping the ") " after the name makes split[0] the STATE field; for example "1234
            // (java) S 1 ..." gives PID 1234, COMM java, STATE S and PPID 1.
            String[] split = statContent.substring(nameEnd + 2).split(" ");
            // The offset of two accounts for PID and COMM taken above, and the loop ends when
            // either the split fields or the enum constants run out.
            for (int i = 0; i < split.length && (i + 2) < Stat.VALUES.length; i++)
            {
                Stat s = Stat.VALUES[i + 2];
                if (s.useful)
                {
                    stat.put(s, split[i]);
                }
            }
        } catch (IOException e)
        {

        }

        return stat;
    }

    /**
     * Constant order must follow the field order of the stat line, because values are assigned by
     * position.
     */
    public enum Stat
    {
        PID,
        COMM,
        STATE,
        PPID,
        PGRP,
        SESSION,
        TTY_NR,
        TPGID,
        FLAGS,
        MINFLT,
        CMINFLT,
        MAJFLT,
        CMAJFMT,
        UTIME,
        STIME,
        CUTIME,
        CSTIME,
        PRIORITY,
        NICE,
        NUM_THREADS,
        ITREALVALUE(false),
        STARTTIME,
        VSIZE,
        RSS,
        RSSLIM,
        STARTCODE(false),
        ENDCODE(false),
        STARTSTACK(false),
        KSTKESP(false),
        KSTKEIP(false),
        SIGNAL,
        BLOCKED,
        SIGIGNORE,
        SIGCATCH,
        WCHAN,
        NSWAP(false),
        CNSWAP(false),
        EXIT_SIGNAL,
        PROCESSOR,
        RT_PRIORITY,
        POLICY,
        DELAY_ACCT_BLKIO_TICKS,
        GUEST_TIME,
        CGUEST_TIME,
        START_DATA(false),
        END_DATA(false),
        START_BRK(false),
        ARG_START(false),
        END_ARG(false),
        ENV_START(false),
        ENV_END(false),
        EXIT_CODE(false);

        /**
         * It is cached because values() returns a new array on every call.
         */
        private static final Stat[] VALUES = values();
        private final boolean useful;

        Stat()
        {
            this(true);
        }

        Stat(boolean useful)
        {
            this.useful = useful;
        }
    }
}
