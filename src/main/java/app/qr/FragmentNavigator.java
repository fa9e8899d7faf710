/*
 * Shows or hides fragments by tag inside one container through a FragmentManager, and in its other
 * form prints an encoded QR code. navigateTo asks resolveNavigator for the transaction kind and
 * opens a transaction with ensureTransaction. It applies show or hide to the fragment found by
 * findOrAddFragment and commits with commitTransaction, which also clears the field so each call
 * starts a fresh transaction. The Object fields are shared by both forms and read as different
 * types depending on type.
 */
package app.qr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

import app.navigation.NavigatorTransactionProvider;
import navigation.NavigatorTransaction;
import qrcode.EcLevel;
import qrcode.QrMode;
import qrcode.QrVersion;

public final class FragmentNavigator {
   public Object fragmentTransaction;
   public EcLevel ecLevel;
   // 1 for the fragment navigator; 0 makes toString describe an encoded QR code
   public final int type;
   public Object fragmentManager;
   public int containerId;
   public Object navigatorTransaction;

   public FragmentNavigator(@NonNull FragmentManager fragmentManager, @NonNull NavigatorTransaction navigatorTransaction) {
      this.type = 1;
      this.fragmentManager = fragmentManager;
      this.containerId = R.id.frameLayoutContainerFragments;
      this.navigatorTransaction = navigatorTransaction;
   }

   /**
    * The transaction is created lazily, so every step before commitTransaction lands in one
    * BackStackRecord.
    */
   public void ensureTransaction() {
      if (this.fragmentTransaction == null) {
         this.fragmentTransaction = new BackStackRecord((FragmentManager) this.fragmentManager);
      }
   }

   public void commitTransaction() {
      FragmentTransaction transaction = (FragmentTransaction) this.fragmentTransaction;
      if (transaction != null) {
         transaction.commit();
      }

      // The field is cleared even when nothing was open, so the next ensureTransaction always
      // builds a new record.
      this.fragmentTransaction = null;
   }

   public void navigateTo(@NonNull String fragmentTag) {
      NavigatorTransaction currentTransaction = this.resolveNavigator(fragmentTag);
      // Ordinal 0 shows the fragment and 1 hides it, while any other ordinal leaves the fragments
      // untouched without opening a transaction.
      switch (currentTransaction.transactionType.ordinal()) {
         case 0: {
            this.ensureTransaction();
            FragmentTransaction transaction = (FragmentTransaction) this.fragmentTransaction;
            if (transaction != null) {
               Fragment viewFragment = this.findOrAddFragment(fragmentTag);
               // If no fragment has the tag, the empty transaction is still committed.
               if (viewFragment != null) {
                  transaction.show(viewFragment);
               }
            }

            this.commitTransaction();
            break;
         }

         case 1: {
            this.ensureTransaction();
            FragmentTransaction transaction = (FragmentTransaction) this.fragmentTransaction;
            if (transaction != null) {
               Fragment viewFragment = this.findOrAddFragment(fragmentTag);
               if (viewFragment != null) {
                  transaction.hide(viewFragment);
               }
            }

            this.commitTransaction();
            break;
         }
      }
   }

   public NavigatorTransaction resolveNavigator(@NonNull String fragmentTag) {
      NavigatorTransaction result = (NavigatorTransaction) this.navigatorTransaction;
      Fragment fragment = this.findFragment(fragmentTag);
      // A fragment that implements NavigatorTransactionProvider chooses its own transaction kind;
      // otherwise the one given to the constructor is used.
      if (fragment != null && fragment instanceof NavigatorTransactionProvider) {
         NavigatorTransactionProvider provider = (NavigatorTransactionProvider) fragment;
         result = provider.getNavigatorTransaction();
      }

      return result;
   }

   public Fragment findOrAddFragment(@NonNull String fragmentTag) {
      Fragment fragment = this.findFragment(fragmentTag);
      // This method never adds a fragment itself. The lookup is retried only when
      // execPendingActions returns true; otherwise null is returned.
      if (fragment == null) {
         // Run pending transactions so a fragment added just before can be found
         FragmentManager manager = (FragmentManager) this.fragmentManager;
         boolean executed = manager.execPendingActions(true);
         manager.forcePostponedTransactions();
         if (executed) {
            fragment = this.findFragment(fragmentTag);
         }
      }
      return fragment;
   }

   /**
    * This changes only an open transaction, so it must run between ensureTransaction and
    * commitTransaction, and navigateTo never calls it. The enter animation is fixed to
    * empty_animation and the pop animations are cleared to 0.
    */
   public void applyAnimations(int animExit) {
      FragmentTransaction transaction = (FragmentTransaction) this.fragmentTransaction;
      if (transaction != null) {
         transaction.mEnterAnim = R.anim.empty_animation;
         transaction.mExitAnim = animExit;
         transaction.mPopEnterAnim = 0;
         transaction.mPopExitAnim = 0;
      }
   }

   @Override
   public String toString() {
      // In form 0 the fields are read as QR data: fragmentTransaction as the mode, fragmentManager
      // as the version, containerId as the mask pattern and navigatorTransaction as the matrix.
      // The only constructor builds form 1, where the default output is used.
      switch (this.type) {
         case 0: {
            StringBuilder builder = new StringBuilder(200);
            builder.append("<<\n");
            builder.append(" mode: ");
            builder.append((QrMode) this.fragmentTransaction);
            builder.append("\n ecLevel: ");
            builder.append(this.ecLevel);
            builder.append("\n version: ");
            builder.append((QrVersion) this.fragmentManager);
            builder.append("\n maskPattern: ");
            builder.append(this.containerId);
            if ((ByteMatrix) this.navigatorTransaction == null) {
               builder.append("\n matrix: null\n");
            } else {
               builder.append("\n matrix:\n");
               builder.append((ByteMatrix) this.navigatorTransaction);
            }
            return builder.append(">>\n").toString();
         }
         default:
            return super.toString();
      }
   }

   @Nullable
   public Fragment findFragment(@NonNull String fragmentTag) {
      return ((FragmentManager) this.fragmentManager).findFragmentByTag(fragmentTag);
   }
}
