/*
 * Declares four callbacks, a success and a failure hook each for the Train and Init steps.
 */
package com.sl.fnnfc.comm;

public interface NfcCallBack  {
        void Train_SUCC();
        void Train_FAIL();
         void Init_SUCC();
         void Init_FAIL();
    }
